/*
 * Installs artifacts, whose URLs are local source files, through a real HybridDownloader into a
 * temporary profile. It then reads back both the installed files and the components recorded in
 * installation.json.
 */
package com.talsanix.infra.install

import com.talsanix.core.update.ClientArtifact
import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.RuntimeArtifact
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpDownloader
import com.talsanix.infra.storage.JsonInstallationRepository
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

class FileInstallerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * These are lazy because JUnit injects the lateinit dir only after construction, and reading
     * it earlier would throw.
     */
    private val profile by lazy { dir.resolve("profiles/default") }
    private val repository by lazy { JsonInstallationRepository(dir.resolve("installation.json")) }
    private val installer by lazy { FileInstaller(HybridDownloader(OkHttpDownloader(OkHttpClient())), repository) }

    private fun artifact(id: String, content: String, targetPath: String, version: String = "1", sha256: String? = null): ClientArtifact {
        val source = dir.resolve("$id-$version.src").apply { writeText(content) }
        // Each source is named id-version.src, so versions don't overwrite one another. The
        // checksum defaults to the content's upper-case SHA-256, so the installer must accept
        // upper-case hex.
        return ClientArtifact(id, version, source.toString(), sha256 ?: Hashing.sha256(content.byteInputStream()).uppercase(), targetPath)
    }

    private fun manifest(vararg artifacts: ClientArtifact) =
        ClientBuildManifest(RuntimeArtifact("jre", "17", "jre.zip", "00"), artifacts.toList())

    @Test
    fun `artifacts are installed under the profile and recorded, a reinstall replacing its entry`() {
        installer.installClient(manifest(artifact("client", "v1", "client.jar"), artifact("lib", "lib", "libs/lib.jar")), profile)
        installer.installClient(manifest(artifact("client", "v2", "client.jar", version = "2")), profile)

        assertEquals("v2", profile.resolve("client.jar").readText())
        assertEquals("lib", profile.resolve("libs/lib.jar").readText())
        val recorded = repository.load().components
        // lib stays from the first install, while client moves to the end at version 2: the
        // reinstall drops the old entry and appends the new one.
        assertEquals(listOf("lib" to "1", "client" to "2"), recorded.map { it.componentId to it.version })
        // The recorded path is the installed file's full path under the profile.
        assertEquals(profile.resolve("client.jar").toString(), recorded.last().path)
    }

    @Test
    fun `a checksum mismatch records nothing and a path out of the profile is refused`() {
        val mismatch = assertFailsWith<IllegalArgumentException> {
            installer.installClient(manifest(artifact("lib", "lib", "lib.jar"), artifact("client", "v1", "client.jar", sha256 = "00")), profile)
        }
        assertEquals(true, mismatch.message?.startsWith("Checksum mismatch for client; expected=00"))
        // lib was fine and came before the failing client, yet nothing is recorded, so a failure
        // part-way records none of the build's artifacts.
        assertEquals(emptyList(), repository.load().components)

        val escape = assertFailsWith<IllegalArgumentException> {
            installer.installClient(manifest(artifact("evil", "x", "../evil.jar")), profile)
        }
        assertEquals("Target path for evil is outside the profile directory", escape.message)
        // ../evil.jar would resolve to profiles/evil.jar, and the refusal comes before anything is
        // written there.
        assertFalse(dir.resolve("profiles/evil.jar").exists())
    }
}
