/*
 * Persisted list of installed components, each with its version, installed path and SHA-256
 * checksum.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InstallationState(
    val components: List<InstalledComponent> = emptyList(),
)

@Serializable
data class InstalledComponent(
    val componentId: String,
    val version: String,
    val path: String,
    val sha256: String,
)
