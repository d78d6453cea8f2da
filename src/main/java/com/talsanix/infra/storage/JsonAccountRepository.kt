/*
 * Persists a single AccountState as a JSON file; load and save both go through JsonCodec's shared
 * Json configuration, so any file this class writes decodes under the same rules.
 */
package com.talsanix.infra.storage

import com.talsanix.core.model.AccountState
import com.talsanix.core.repo.AccountRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A corrupt or schema-invalid account-state file is quarantined and recovered as a default state.
 */
class JsonAccountRepository(private val file: Path) : AccountRepository {
    override fun load(): AccountState {
        if (!Files.exists(file)) return AccountState()
        return JsonCodec.readOrRecover(file, AccountState.serializer()) { AccountState() }
    }

    override fun save(state: AccountState) {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(temp, JsonCodec.json.encodeToString(AccountState.serializer(), state))
        // Writing the .tmp sibling first and then replacing the file atomically means a crash
        // mid-write leaves the previous file intact rather than a truncated one.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
