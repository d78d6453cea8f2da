/*
 * Issues a GET through a copy of the client with redirects disabled, resuming from an optional
 * byte offset, and returns the status, Content-Range and body stream with a close action the
 * caller must run to release the connection.
 */
package com.talsanix.infra.update

import com.talsanix.core.service.RangeFetcher
import com.talsanix.core.service.RangeResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** HTTP Range transport for the downloader that never follows redirects. */
class OkHttpRangeFetcher(
    client: OkHttpClient,
    private val userAgent: String,
) : RangeFetcher {
    // Never follow redirects here.
    private val http = client.newBuilder().followRedirects(false).followSslRedirects(false).build()

    override fun open(url: String, fromByte: Long): RangeResponse {
        // A fromByte of 0 or less sends no Range header, so the whole resource is requested; 500
        // sends "bytes=500-".
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Cache-Control", "no-cache")
            .apply { if (fromByte > 0) header("Range", "bytes=$fromByte-") }
            .build()
        val response = http.newCall(request).execute()
        val body = response.body
            ?: run {
                // Closed before throwing because no RangeResponse exists to release it.
                response.close()
                throw IOException("Empty response from ${request.url.host}")
            }
        return RangeResponse(
            response.code,
            response.header("Content-Range"),
            body.byteStream(),
            { response.close() },
        )
    }
}
