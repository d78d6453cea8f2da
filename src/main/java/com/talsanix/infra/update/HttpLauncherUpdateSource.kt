/*
 * Downloads launcher update metadata with a blocking GET request and decodes it with the shared
 * JsonCodec. It does not check the signature.
 */
package com.talsanix.infra.update

import com.talsanix.core.update.LauncherUpdateManifest
import com.talsanix.core.update.LauncherUpdateSource
import com.talsanix.infra.storage.JsonCodec
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpLauncherUpdateSource(
    private val client: OkHttpClient
) : LauncherUpdateSource {
    override fun fetch(url: String): LauncherUpdateManifest {
        val request = Request.Builder().url(url).get().build()
        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status throws, naming the URL and status code.
                throw IllegalArgumentException("Launcher update metadata fetch failed: $url (${response.code})")
            }
            // A null body throws IllegalStateException through error.
            val body = response.body?.string() ?: error("Launcher update response body missing")
            return JsonCodec.json.decodeFromString(LauncherUpdateManifest.serializer(), body)
        }
    }
}
