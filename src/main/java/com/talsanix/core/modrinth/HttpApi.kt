package com.talsanix.core.modrinth

/** GET and POST returning the response body. */
interface HttpApi {
    fun get(url: String): String

    fun post(url: String, jsonBody: String): String
}
