/*
 * Declares the HTTP calls the sign-in flows make. Each call returns the status code and the body
 * together as an HttpResult, except download, which writes the response to a file. postJson and
 * get take an optional bearer; putJson, delete and postMultipart require one.
 */
package com.talsanix.core.auth

import java.nio.file.Path

/** The HTTP calls of the sign-in flows. Every status comes back as an [HttpResult]. */
interface AuthHttp {
    fun postForm(url: String, fields: Map<String, String>): HttpResult

    fun postJson(url: String, json: String, bearer: String?): HttpResult

    fun get(url: String, bearer: String?): HttpResult

    fun getWithHeaders(url: String, headers: Map<String, String>): HttpResult

    fun postJsonWithHeaders(url: String, json: String, headers: Map<String, String>): HttpResult

    fun putJson(url: String, json: String, bearer: String): HttpResult

    fun delete(url: String, bearer: String): HttpResult

    fun postMultipart(url: String, bearer: String, fields: Map<String, String>, file: Path): HttpResult

    fun download(url: String, target: Path)
}

data class HttpResult(
    val code: Int,
    val body: String,
)
