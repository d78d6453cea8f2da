/*
 * Shares one Json configuration across the storage repositories and decodes files so that
 * malformed or schema-invalid content is renamed aside and replaced by a caller-supplied fallback.
 */
package com.talsanix.infra.storage

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/** Shared JSON configuration and recovery helpers for launcher persistence files. */
object JsonCodec {
    val json: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun <T> readOrRecover(file: Path, serializer: DeserializationStrategy<T>, fallback: () -> T): T {
        return runCatching { json.decodeFromString(serializer, Files.readString(file)) }
            .getOrElse { error ->
                when (error) {
                    is IllegalArgumentException -> {
                        quarantine(file)
                        fallback()
                    }
                    else -> throw error
                }
            }
    }

    private fun quarantine(file: Path) {
        // A failed rename is swallowed, so the fallback is still returned while the bad file stays
        // in place.
        runCatching {
            val corrupt = file.resolveSibling(file.fileName.toString() + ".corrupt-" + System.currentTimeMillis())
            Files.move(file, corrupt)
        }
    }
}
