/*
 * Checks five JSON-backed repositories by round-tripping values through files in a temporary
 * directory. One test saves each value under a "state" folder that the test never creates, then
 * reads it back through a new repository instance, so equality shows the value came from disk and
 * not from memory. It also checks that no "*.tmp" files are left behind. A second test writes
 * malformed JSON and expects each load to return its default (null for update metadata) and the
 * file to be renamed with a ".corrupt-" numeric suffix. A third expects an absent settings file to
 * be created holding the given defaults.
 */
package com.talsanix.infra.storage

import com.talsanix.core.model.AccountState
import com.talsanix.core.model.InstallationState
import com.talsanix.core.model.InstalledComponent
import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.model.ProfileState
import com.talsanix.core.update.UpdateMetadata
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class JsonRepositoriesTest {
    /**
     * JUnit injects a fresh empty directory for each test, so the corrupt-file test's directory
     * listing sees only the files it wrote.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `each repository loads what it saved`() {
        // A non-default key makes the equality check meaningful, because a load that silently
        // returned LauncherSettings() would fail it.
        val settings = LauncherSettings(manifestPublicKeyBase64 = "key")
        val installation = InstallationState(listOf(InstalledComponent("client", "1", "/p/client.jar", "ab")))

        JsonSettingsRepository(dir.resolve("state/settings.json")).save(settings)
        JsonInstallationRepository(dir.resolve("state/installation.json")).save(installation)
        JsonProfileRepository(dir.resolve("state/profiles.json")).save(ProfileState("default"))
        JsonAccountRepository(dir.resolve("state/accounts.json")).save(AccountState("acc-1"))
        JsonUpdateMetadataRepository(dir.resolve("state/update.json")).save(UpdateMetadata("2.0"))

        // Settings load takes a fallback value; passing LauncherSettings() here means the saved
        // "key" must win over it.
        assertEquals(settings, JsonSettingsRepository(dir.resolve("state/settings.json")).load(LauncherSettings()))
        assertEquals(installation, JsonInstallationRepository(dir.resolve("state/installation.json")).load())
        assertEquals(ProfileState("default"), JsonProfileRepository(dir.resolve("state/profiles.json")).load())
        assertEquals(AccountState("acc-1"), JsonAccountRepository(dir.resolve("state/accounts.json")).load())
        assertEquals(UpdateMetadata("2.0"), JsonUpdateMetadataRepository(dir.resolve("state/update.json")).load())
        // A leftover .tmp file would mean a save left its staging file behind after any of the
        // five saves.
        assertTrue(dir.resolve("state").listDirectoryEntries("*.tmp").isEmpty())
    }

    @Test
    fun `a corrupt file is set aside as corrupt and the default comes back`() {
        // Writes truncated JSON at the top of dir rather than under state, and returns the path
        // for the repository to open.
        fun corrupt(name: String) = dir.resolve(name).apply { writeText("{not json") }
        val defaults = LauncherSettings(manifestPublicKeyBase64 = "default-key")

        assertEquals(defaults, JsonSettingsRepository(corrupt("settings.json")).load(defaults))
        assertEquals(InstallationState(), JsonInstallationRepository(corrupt("installation.json")).load())
        assertEquals(ProfileState(), JsonProfileRepository(corrupt("profiles.json")).load())
        assertEquals(AccountState(), JsonAccountRepository(corrupt("accounts.json")).load())
        // Update metadata has no default value, so corrupt content reads back as null.
        assertNull(JsonUpdateMetadataRepository(corrupt("update.json")).load())

        val names = dir.listDirectoryEntries().map { it.fileName.toString() }
        for (name in listOf("settings", "installation", "profiles", "accounts", "update")) {
            // The regex needs the exact original name, then ".corrupt-" and one or more digits;
            // the listing is the failure message, so the real directory content shows when the
            // check fails.
            assertTrue(names.any { it.matches(Regex("$name\\.json\\.corrupt-\\d+")) }, "$names")
            // The original name must be gone, so the bad file was moved aside rather than copied.
            assertTrue(!dir.resolve("$name.json").exists())
        }
    }

    @Test
    fun `absent settings are written as the given defaults on the first load`() {
        val file = dir.resolve("settings.json")
        val defaults = LauncherSettings(manifestPublicKeyBase64 = "key")

        assertEquals(defaults, JsonSettingsRepository(file).load(defaults))

        // Decodes with the same JsonCodec.json the repositories use, so the file on disk must be
        // valid for that codec, not just readable by the repository.
        assertEquals(defaults, JsonCodec.json.decodeFromString(LauncherSettings.serializer(), Files.readString(file)))
    }
}
