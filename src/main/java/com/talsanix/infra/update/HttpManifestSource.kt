/*
 * Fetches a client build manifest over HTTP and rewrites its relative runtime and artifact URLs
 * into absolute ones based on the manifest's own URL.
 */
package com.talsanix.infra.update

import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.ManifestSource
import com.talsanix.infra.storage.JsonCodec
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URI

class HttpManifestSource(private val client: OkHttpClient) : ManifestSource {

    override fun fetchManifest(url: String): ClientBuildManifest {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalArgumentException("Manifest fetch failed: $url (${resp.code})")
            }
            val raw = resp.body?.string() ?: error("Manifest body missing")
            // Drops a leading U+FEFF byte order mark so the decoder starts at the JSON text.
            val normalized = raw.removePrefix("\uFEFF")
            return JsonCodec.json.decodeFromString(ClientBuildManifest.serializer(), normalized)
        }
    }

    /**
     * Returns a copy in which each relative reference is resolved against url; a manifest at
     * .../builds/manifest.json with artifact libs/a.jar becomes .../builds/libs/a.jar.
     */
    override fun resolveReferences(manifest: ClientBuildManifest, url: String): ClientBuildManifest {
        val base = URI(url)
        fun resolveUrl(ref: String): String {
            val trimmed = ref.trim()
            // A blank reference comes back as an empty string and is not resolved.
            if (trimmed.isBlank()) return trimmed
            // A reference that is not valid URI syntax throws URISyntaxException.
            val refUri = URI(trimmed)
            // Absolute references keep their trimmed text unchanged.
            return if (refUri.isAbsolute) trimmed else base.resolve(trimmed).toString()
        }

        val resolvedRuntime = manifest.runtime.copy(url = resolveUrl(manifest.runtime.url))
        val resolvedArtifacts = manifest.artifacts.map { artifact ->
            artifact.copy(url = resolveUrl(artifact.url))
        }
        return manifest.copy(runtime = resolvedRuntime, artifacts = resolvedArtifacts)
    }
}
