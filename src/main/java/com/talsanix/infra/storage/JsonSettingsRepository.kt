package com.talsanix.infra.storage

import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.repo.SettingsRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Atomic JSON persistence for [LauncherSettings]: the whole file is written to a temp sibling and
 * atomically moved into place, and a corrupt or schema-invalid file is quarantined (renamed) so the
 * launcher recovers with defaults.
 */
class JsonSettingsRepository(private val file: Path) : SettingsRepository {
    /**
     * If the file is absent the defaults are written up front. A present-but-corrupt file is quarantined
     * and the [defaults] are returned; it is not rewritten.
     */
    override fun load(defaults: LauncherSettings): LauncherSettings {
        if (!Files.exists(file)) {
            // Writing now leaves a settings file on disk after the first run; a save failure here
            // propagates out of load.
            save(defaults)
            return defaults
        }
        return JsonCodec.readOrRecover(file, LauncherSettings.serializer()) { defaults }
    }

    override fun save(settings: LauncherSettings) {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(temp, JsonCodec.json.encodeToString(LauncherSettings.serializer(), settings))
        // ATOMIC_MOVE throws AtomicMoveNotSupportedException where the filesystem cannot rename
        // atomically, leaving the temp file behind.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
