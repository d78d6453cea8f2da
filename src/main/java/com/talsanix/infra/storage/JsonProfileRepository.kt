package com.talsanix.infra.storage

import com.talsanix.core.model.ProfileState
import com.talsanix.core.repo.ProfileRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Atomic JSON persistence for the whole [ProfileState]: the whole file is written to a temp sibling and
 * atomically moved into place, and a corrupt or schema-invalid file is quarantined and recovered as a
 * default state.
 */
class JsonProfileRepository(private val file: Path) : ProfileRepository {
    override fun load(): ProfileState {
        // A missing file yields an empty ProfileState; quarantine applies only to files that exist
        // and fail to decode.
        if (!Files.exists(file)) return ProfileState()
        return JsonCodec.readOrRecover(file, ProfileState.serializer()) { ProfileState() }
    }

    override fun save(state: ProfileState) {
        // file must have a parent directory; createDirectories does nothing if it already exists.
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(temp, JsonCodec.json.encodeToString(ProfileState.serializer(), state))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
