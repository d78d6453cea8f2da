/*
 * Persisted settings: the base64 public keys that manifest and launcher-update signatures are
 * checked against.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LauncherSettings(
    val manifestPublicKeyBase64: String = "",
    val launcherUpdatePublicKeyBase64: String = "",
)
