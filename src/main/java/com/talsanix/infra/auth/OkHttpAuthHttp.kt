/*
 * Sends auth-related HTTP requests through OkHttp and returns each status code together with its
 * body text. Each request method builds a Request.Builder and passes it to call. Call adds
 * User-Agent, Accept and an optional bearer header, runs the request synchronously and closes the
 * response. Download instead streams the body into a file. Error status codes come back inside
 * HttpResult rather than as exceptions, while network failures thrown by execute propagate.
 */
package com.talsanix.infra.auth

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.auth.HttpResult
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The OkHttp implementation of [AuthHttp], sending every request with the
 * given user-agent.
 */
class OkHttpAuthHttp(
    private val client: OkHttpClient,
    private val userAgent: String,
) : AuthHttp {

    override fun postForm(url: String, fields: Map<String, String>): HttpResult {
        // Fields are sent URL-encoded as application/x-www-form-urlencoded.
        val body = FormBody.Builder().apply {
            fields.forEach { (key, value) -> add(key, value) }
        }.build()
        return call(Request.Builder().url(url).post(body), bearer = null)
    }

    override fun postJson(url: String, json: String, bearer: String?): HttpResult =
        call(Request.Builder().url(url).post(json.toBody(JSON)), bearer)

    override fun get(url: String, bearer: String?): HttpResult =
        call(Request.Builder().url(url).get(), bearer)

    override fun getWithHeaders(url: String, headers: Map<String, String>): HttpResult {
        val request = Request.Builder().url(url).get()
        // Call sets User-Agent and Accept after these, and header replaces by name, so any entries
        // for those two in the map are overridden.
        headers.forEach { (key, value) -> request.header(key, value) }
        return call(request, bearer = null)
    }

    override fun postJsonWithHeaders(
        url: String,
        json: String,
        headers: Map<String, String>,
    ): HttpResult {
        val request = Request.Builder().url(url).post(json.toBody(JSON))
        headers.forEach { (key, value) -> request.header(key, value) }
        return call(request, bearer = null)
    }

    override fun putJson(url: String, json: String, bearer: String): HttpResult =
        call(Request.Builder().url(url).put(json.toBody(JSON)), bearer)

    override fun delete(url: String, bearer: String): HttpResult =
        call(Request.Builder().url(url).delete(), bearer)

    override fun postMultipart(
        url: String,
        bearer: String,
        fields: Map<String, String>,
        file: Path,
    ): HttpResult {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (name, value) -> addFormDataPart(name, value) }
            // The file part is always named "file" and typed image/png whatever its contents, and
            // its bytes are read from disk when the request is sent.
            addFormDataPart("file", file.fileName.toString(), file.toFile().toBody(PNG))
        }.build()
        return call(Request.Builder().url(url).post(form), bearer)
    }

    override fun download(url: String, target: Path) {
        // Unlike call, this adds no Accept header and does not parse the response.
        val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status throws, so a 404 gives "<host> answered 404".
                throw IOException("${request.url.host} answered ${response.code}")
            }
            Files.createDirectories(target.parent)
            // Downloading to a.png writes a.png.part first and moves it over the target only once
            // the copy completes, so an interrupted transfer leaves the target as it was.
            val part = target.resolveSibling("${target.fileName}.part")
            response.body!!.byteStream().use { input ->
                Files.copy(input, part, StandardCopyOption.REPLACE_EXISTING)
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun call(builder: Request.Builder, bearer: String?): HttpResult {
        builder.header("User-Agent", userAgent).header("Accept", "application/json")
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        client.newCall(builder.build()).execute().use { response ->
            return HttpResult(response.code, response.body?.string().orEmpty())
        }
    }

    /**
     * These wrappers give String and File the same toBody name over OkHttp's two different
     * extension functions.
     */
    private fun String.toBody(type: MediaType): RequestBody = toRequestBody(type)
    private fun java.io.File.toBody(type: MediaType): RequestBody = asRequestBody(type)

    private companion object {
        val JSON: MediaType = "application/json".toMediaType()
        val PNG: MediaType = "image/png".toMediaType()
    }
}
