/*
 * Describes a launcher release by its version, download URL and SHA-256. The signature is made
 * over the unsigned copy, which holds every field except the signature itself.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

/** A launcher release, signed over its [unsigned] part. */
@Serializable
data class LauncherUpdateManifest(
    val version: String,
    val url: String,
    val sha256: String,
    val signature: String = "",
) {
    fun unsigned(): UnsignedLauncherUpdateManifest = UnsignedLauncherUpdateManifest(version, url, sha256)
}

@Serializable
data class UnsignedLauncherUpdateManifest(
    val version: String,
    val url: String,
    val sha256: String,
)
