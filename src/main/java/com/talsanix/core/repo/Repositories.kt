/*
 * Declares a load and save pair for each persisted state, with one repository per state type.
 * Settings load takes the defaults to start from. Update metadata loads as null when nothing has
 * been saved, while the other loads always return a state object.
 */
package com.talsanix.core.repo

import com.talsanix.core.model.AccountState
import com.talsanix.core.model.InstallationState
import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.model.ProfileState
import com.talsanix.core.update.UpdateMetadata

interface AccountRepository {
    fun load(): AccountState

    fun save(state: AccountState)
}

interface InstallationRepository {
    fun load(): InstallationState

    fun save(state: InstallationState)
}

interface ProfileRepository {
    fun load(): ProfileState

    fun save(state: ProfileState)
}

interface SettingsRepository {
    fun load(defaults: LauncherSettings): LauncherSettings

    fun save(settings: LauncherSettings)
}

interface UpdateMetadataRepository {
    /** Null when no metadata has been saved. */
    fun load(): UpdateMetadata?

    fun save(metadata: UpdateMetadata)
}
