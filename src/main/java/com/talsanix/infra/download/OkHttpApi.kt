/*
 * Sends blocking JSON requests through the shared client and returns the body as text. get and
 * post only set the method, URL and body; call then adds the common headers, runs the request and
 * turns a failed status or missing body into an IOException.
 */
package com.talsanix.infra.download

import com.talsanix.core.modrinth.HttpApi

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Minimal GET/POST port returning the JSON response body, behind OkHttp. */
class OkHttpApi(
    private val client: OkHttpClient,
    private val userAgent: String,
) : HttpApi {
    override fun get(url: String): String =
        call(Request.Builder().url(url).get())

    override fun post(
        url: String,
        jsonBody: String,
    ): String =
        call(
            Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaType())),
        )

    private fun call(builder: Request.Builder): String {
        // header() replaces any earlier value, so each request carries exactly one User-Agent and
        // one Accept.
        val request =
            builder
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .build()
        // execute() blocks the calling thread; use closes the response on every path, including
        // both throws below.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Any non-2xx status lands here, reported with the host only, e.g. "example.org
                // answered 404".
                throw IOException("${request.url.host} answered ${resp.code}")
            }
            // string() reads the whole body into memory; a present but empty body yields "" rather
            // than throwing.
            return resp.body?.string()
                ?: throw IOException("Empty response from ${request.url.host}")
        }
    }
}
