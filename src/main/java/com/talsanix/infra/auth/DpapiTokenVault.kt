/*
 * Seals tokens with DPAPI and keeps them Base64-encoded in a JSON object that maps account id to
 * sealed value, and rewrites the whole file on every change. Each public call reloads the file, so
 * read, write and remove share no cached state. Write and remove build a new map and hand it to
 * save, which replaces the file through a temporary sibling.
 */
package com.talsanix.infra.auth

import com.talsanix.core.auth.TokenVault
import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Encrypts each token with the Windows Data Protection API (reached over JNA)
 * and keeps the sealed, Base64-encoded values in a JSON file keyed by account.
 */
class DpapiTokenVault(private val file: Path) : TokenVault {

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    @Synchronized
    override fun read(accountId: String): String? {
        // A missing account returns null, and so does any token that fails Base64 decoding or
        // unsealing.
        val sealed = load()[accountId] ?: return null
        return runCatching {
            val clear = Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(sealed))
            String(clear, Charsets.UTF_8)
        }.getOrNull()
    }

    @Synchronized
    override fun write(accountId: String, token: String) {
        val sealed = Base64.getEncoder()
            .encodeToString(Crypt32Util.cryptProtectData(token.toByteArray(Charsets.UTF_8)))
        // Adding a pair to the map replaces any earlier value for the same account.
        save(load() + (accountId to sealed))
    }

    @Synchronized
    override fun remove(accountId: String) = save(load() - accountId)

    private fun load(): Map<String, String> {
        // A missing or unparseable file counts as empty, so the next write or remove replaces it
        // with just the new map.
        if (!Files.isRegularFile(file)) return emptyMap()
        return runCatching { json.decodeFromString(serializer, Files.readString(file)) }
            .getOrDefault(emptyMap())
    }

    private fun save(entries: Map<String, String>) {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(temp, json.encodeToString(serializer, entries))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
