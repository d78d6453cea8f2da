/*
 * Makes sure a Java executable exists under runtimes/<id> in the launcher root, and installs the
 * manifest's runtime archive when none is found. ensureRuntime first searches with locateJava.
 * Only on a miss does it download through the injected Downloader, compare the SHA-256 with the
 * manifest, extract with unzip and search again. The found path, with the manifest's id and
 * version, is returned as a managed RuntimeInstallation. A checksum mismatch or an archive without
 * a Java executable ends in IllegalArgumentException.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.install.Downloader
import com.talsanix.core.model.RuntimeInstallation
import com.talsanix.core.model.RuntimeSource
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.runtime.ManagedRuntimeService
import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.infra.install.Hashing
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

/**
 * Managed-runtime installer. If no Java executable is found in <root>/runtimes/<id>, the runtime is
 * downloaded, checksum-verified and unpacked there.
 */
class ManagedRuntimeServiceImpl(private val downloader: Downloader) : ManagedRuntimeService {

    override fun ensureRuntime(manifest: ClientBuildManifest, launcherRoot: Path): RuntimeInstallation {
        // For example, launcher root /opt/l and id jre17 give /opt/l/runtimes/jre17.
        val runtimeDir = launcherRoot.resolve("runtimes").resolve(manifest.runtime.id)
        if (!Files.exists(runtimeDir)) Files.createDirectories(runtimeDir)

        var java = locateJava(runtimeDir)
        if (java == null) {
            // resolveSibling puts the archive beside the runtime directory, for example
            // runtimes/jre17.zip, so it stays outside the tree that unzip fills and locateJava
            // walks.
            val zipPath = runtimeDir.resolveSibling("${manifest.runtime.id}.zip")
            downloader.download(manifest.runtime.url, zipPath)
            val actual = Hashing.sha256(zipPath)
            // The hex digests are compared without regard to case, and a mismatch throws before
            // anything is unpacked.
            require(actual.equals(manifest.runtime.sha256, ignoreCase = true)) {
                "Managed runtime checksum mismatch for ${manifest.runtime.id}"
            }
            unzip(zipPath, runtimeDir)
            Files.deleteIfExists(zipPath)
            // This second search is the one that decides the result after installing.
            java = locateJava(runtimeDir)
            // Unzipping keeps no file modes, so the java found is made executable for hosts other
            // than Windows.
            java?.toFile()?.setExecutable(true)
        }
        val javaPath = java ?: throw IllegalArgumentException("Managed runtime does not contain a Java executable")

        return RuntimeInstallation(
            id = manifest.runtime.id,
            path = javaPath.toString(),
            version = manifest.runtime.version,
            vendor = "Fireout Managed Runtime",
            verified = true,
            source = RuntimeSource.MANAGED
        )
    }

    private fun locateJava(runtimeDir: Path): Path? {
        // Prefer the platform's game Java binary; fall back to any java executable in the tree.
        val platform = HostPlatform.current
        val preferred = platform.gameJavaIn(runtimeDir)
        if (Files.exists(preferred)) return preferred
        // Depth-first walk. The first regular file whose lower-cased name is in the platform's set
        // is returned, and use closes the walk stream.
        Files.walk(runtimeDir).use { stream ->
            for (candidate in stream) {
                if (Files.isRegularFile(candidate) && candidate.fileName.toString().lowercase() in platform.javaExecutableNames) {
                    return candidate
                }
            }
        }
        return null
    }

    private fun unzip(zipPath: Path, targetDir: Path) {
        ZipInputStream(Files.newInputStream(zipPath)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // normalize folds away ".." segments, so an entry such as ../x resolves outside
                // the target and fails the check. Entries already written stay on disk.
                val output = targetDir.resolve(entry.name).normalize()
                check(output.startsWith(targetDir.normalize())) { "Zip entry outside target directory: ${entry.name}" }
                if (entry.isDirectory) {
                    Files.createDirectories(output)
                } else {
                    // Parents are created here too, because archives may have no separate
                    // directory entries.
                    Files.createDirectories(output.parent)
                    // copyTo stops at the end of the current entry, and an existing file at that
                    // path is truncated and overwritten.
                    Files.newOutputStream(output).use { out -> zis.copyTo(out) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
