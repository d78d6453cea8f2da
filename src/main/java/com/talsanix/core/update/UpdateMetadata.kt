/*
 * Saved update metadata, which holds only a version string.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMetadata(
    val version: String,
)
