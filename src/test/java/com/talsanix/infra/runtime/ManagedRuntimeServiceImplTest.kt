/*
 * Builds runtime zips on disk and runs ManagedRuntimeServiceImpl on them through a real
 * HybridDownloader. It checks the checksum test, unpacking under runtimes, the returned java path
 * and fields, reuse of an unpacked runtime, and refusal of entries that leave the target.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.model.RuntimeSource
import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.RuntimeArtifact
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpDownloader
import com.talsanix.infra.install.Hashing
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

class ManagedRuntimeServiceImplTest {
    @TempDir
    lateinit var dir: Path

    private val service = ManagedRuntimeServiceImpl(HybridDownloader(OkHttpDownloader(OkHttpClient())))

    private fun runtimeZip(vararg entries: String): Path {
        val zip = dir.resolve("runtime-src.zip")
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            entries.forEach { name ->
                out.putNextEntry(ZipEntry(name))
                out.write("#!/bin/sh\n".toByteArray())
                out.closeEntry()
            }
        }
        return zip
    }

    /**
     * The checksum defaults to the zip's real SHA-256; tests pass "00" where it must not match.
     */
    private fun manifest(zip: Path, sha256: String = Hashing.sha256(zip)) =
        ClientBuildManifest(RuntimeArtifact("jre-17", "17.0.2", zip.toString(), sha256), emptyList())

    @Test
    fun `the runtime zip is checked, unpacked under runtimes and its java returned, then found again`() {
        val zip = runtimeZip("jdk-17.0.2/bin/java", "jdk-17.0.2/lib/modules")
        val root = dir.resolve("launcher")

        val runtime = service.ensureRuntime(manifest(zip), root)
        // The zip is deleted and the checksum made wrong, so the second call can only succeed by
        // reusing the runtime already unpacked.
        Files.delete(zip)
        val again = service.ensureRuntime(manifest(zip, "00"), root)

        // The java is found inside the zip's top folder jdk-17.0.2, under runtimes/jre-17, named
        // after the runtime's id.
        val java = root.resolve("runtimes/jre-17/jdk-17.0.2/bin/java")
        assertEquals(java.toString(), runtime.path)
        // Unpacking must leave bin/java executable.
        assertTrue(Files.isExecutable(java))
        assertEquals(listOf("jre-17", "17.0.2", "true", "MANAGED"), listOf(runtime.id, runtime.version, "${runtime.verified}", runtime.source.name))
        assertEquals(runtime, again)
        assertTrue(root.resolve("runtimes/jre-17/jdk-17.0.2/lib/modules").exists())
    }

    @Test
    fun `a bad checksum and an entry that leaves the folder are refused`() {
        val zip = runtimeZip("bin/java")
        val mismatch = assertFailsWith<IllegalArgumentException> { service.ensureRuntime(manifest(zip, "00"), dir.resolve("a")) }
        assertEquals("Managed runtime checksum mismatch for jre-17", mismatch.message)

        val evil = runtimeZip("../../evil", "bin/java")
        val escape = assertFailsWith<IllegalStateException> { service.ensureRuntime(manifest(evil), dir.resolve("b")) }
        // The escaping entry comes first in the zip and is refused with this message.
        assertEquals("Zip entry outside target directory: ../../evil", escape.message)
        // No evil file may exist in the target folder b or in the temp folder.
        assertEquals(false, dir.resolve("b/evil").exists() || dir.resolve("evil").exists())
    }
}
