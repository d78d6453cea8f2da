/*
 * Installs a client build into a profile directory: each artifact is downloaded beside its target,
 * hash-checked, moved into place, and its component record replaced. The state is saved once after
 * the loop, so an exception from any artifact skips the save.
 */
package com.talsanix.infra.install

import com.talsanix.core.install.Downloader
import com.talsanix.core.install.Installer
import com.talsanix.core.model.InstallationState
import com.talsanix.core.model.InstalledComponent
import com.talsanix.core.repo.InstallationRepository
import com.talsanix.core.update.ClientBuildManifest
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class FileInstaller(
    private val downloader: Downloader,
    private val installationRepository: InstallationRepository,
) : Installer {
    override fun installClient(manifest: ClientBuildManifest, profileRoot: Path) {
        Files.createDirectories(profileRoot)
        val components = installationRepository.load().components.toMutableList()
        manifest.artifacts.forEach { artifact ->
            val target = profileRoot.resolve(artifact.targetPath)
            requireInsideRoot(profileRoot, target, artifact.componentId)
            Files.createDirectories(target.parent)
            // The temporary sibling, e.g. a.jar.download, means the target is only replaced after
            // the hash check.
            val temp = target.resolveSibling("${target.fileName}.download")

            downloader.download(artifact.url, temp)

            val actualHash = Hashing.sha256(temp)
            // Hashing returns lowercase hex, so case is ignored when comparing with the manifest
            // value.
            require(actualHash.equals(artifact.sha256, ignoreCase = true)) {
                "Checksum mismatch for ${artifact.componentId}; expected=${artifact.sha256}, actual=$actualHash"
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            // Keeps one record per componentId; a repeated id in the manifest leaves the later
            // artifact's record.
            components.removeIf { it.componentId == artifact.componentId }
            components.add(
                InstalledComponent(
                    componentId = artifact.componentId,
                    version = artifact.version,
                    path = target.toString(),
                    sha256 = artifact.sha256,
                ),
            )
        }

        installationRepository.save(
            InstallationState(
                components = components,
            ),
        )
    }

    private fun requireInsideRoot(profileRoot: Path, target: Path, componentId: Any?) {
        val base = profileRoot.toAbsolutePath().normalize()
        val resolved = target.toAbsolutePath().normalize()
        // Paths are normalized first, so a targetPath of ../x under /p resolves to /x and fails;
        // startsWith compares whole name elements, so /p2 does not match /p, and the root itself
        // is refused.
        require(resolved.startsWith(base) && resolved != base) {
            "Target path for $componentId is outside the profile directory"
        }
    }
}
