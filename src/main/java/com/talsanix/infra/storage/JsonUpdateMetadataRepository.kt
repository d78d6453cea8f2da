/*
 * Keeps optional UpdateMetadata in a JSON file, where null means there is no usable metadata,
 * whether the file is absent or was quarantined for failing to decode.
 */
package com.talsanix.infra.storage

import com.talsanix.core.repo.UpdateMetadataRepository
import com.talsanix.core.update.UpdateMetadata
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Atomic JSON persistence for [UpdateMetadata]; a corrupt/schema-invalid file is quarantined and ignored. */
class JsonUpdateMetadataRepository(private val file: Path) : UpdateMetadataRepository {
    override fun load(): UpdateMetadata? {
        if (!Files.exists(file)) return null
        // The fallback yields null rather than a default object, so callers cannot tell a missing
        // file from a corrupt one by the return value.
        return JsonCodec.readOrRecover(file, UpdateMetadata.serializer()) { null }
    }

    override fun save(metadata: UpdateMetadata) {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(temp, JsonCodec.json.encodeToString(UpdateMetadata.serializer(), metadata))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
