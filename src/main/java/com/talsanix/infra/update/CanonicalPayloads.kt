/*
 * Turns client build and launcher update manifests into UTF-8 JSON bytes through one shared Json
 * configuration. ManifestSigner and both verifiers call it, so they sign and check the same bytes,
 * and changing any setting here invalidates every existing signature.
 */
package com.talsanix.infra.update

import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.LauncherUpdateManifest
import com.talsanix.core.update.UnsignedClientBuildManifest
import com.talsanix.core.update.UnsignedLauncherUpdateManifest
import kotlinx.serialization.json.Json

// Encodes the unsigned part of a manifest into the exact bytes that are signed and verified.
internal object CanonicalPayloads {
    /**
     * Output is compact, default values are always written and null fields are omitted.
     */
    private val canonicalJson = Json {
        prettyPrint = false
        encodeDefaults = true
        explicitNulls = false
    }

    fun of(manifest: ClientBuildManifest): ByteArray =
        canonicalJson.encodeToString(UnsignedClientBuildManifest.serializer(), manifest.unsigned())
            .toByteArray(Charsets.UTF_8)

    fun of(manifest: LauncherUpdateManifest): ByteArray =
        canonicalJson.encodeToString(UnsignedLauncherUpdateManifest.serializer(), manifest.unsigned())
            .toByteArray(Charsets.UTF_8)
}
