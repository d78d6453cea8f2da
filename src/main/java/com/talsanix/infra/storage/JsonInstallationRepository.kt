/*
 * Persists InstallationState as JSON: load yields a default state when the file is missing or
 * fails to decode, and save replaces the file atomically through a .tmp sibling.
 */
package com.talsanix.infra.storage

import com.talsanix.core.model.InstallationState
import com.talsanix.core.repo.InstallationRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Atomic JSON persistence for installation state. */
class JsonInstallationRepository(private val file: Path) : InstallationRepository {
    override fun load(): InstallationState {
        if (!Files.exists(file)) return InstallationState()
        return JsonCodec.readOrRecover(file, InstallationState.serializer()) { InstallationState() }
    }

    override fun save(state: InstallationState) {
        // The parent directory may not exist on the first save, and creating it keeps the temp
        // write from failing.
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(temp, JsonCodec.json.encodeToString(InstallationState.serializer(), state))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
