/*
 * Persisted profile state: the selected profile's id, or null when none is selected.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileState(
    val selectedProfileId: String? = null,
)
