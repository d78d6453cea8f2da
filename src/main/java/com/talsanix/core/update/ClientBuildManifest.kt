package com.talsanix.core.update

import kotlinx.serialization.Serializable

/** The runtime and files of one client build, signed over its [unsigned] part. */
@Serializable
data class ClientBuildManifest(
    val runtime: RuntimeArtifact,
    val artifacts: List<ClientArtifact>,
    val signature: String = "",
) {
    fun unsigned(): UnsignedClientBuildManifest = UnsignedClientBuildManifest(runtime, artifacts)
}

@Serializable
data class UnsignedClientBuildManifest(
    val runtime: RuntimeArtifact,
    val artifacts: List<ClientArtifact>,
)

/** A runtime zip; [url] may be relative to the manifest's URL. */
@Serializable
data class RuntimeArtifact(
    val id: String,
    val version: String,
    val url: String,
    val sha256: String,
)

/** A client file, installed at [targetPath] under the profile folder. */
@Serializable
data class ClientArtifact(
    val componentId: String,
    val version: String,
    val url: String,
    val sha256: String,
    val targetPath: String,
)
