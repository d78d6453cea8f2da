/*
 * Persisted account state: the active account's id, or null when no account is chosen.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountState(
    val activeAccountId: String? = null,
)
