/*
 * Checks OkHttpAuthHttp against a MockWebServer. It confirms each call's method, headers and body
 * as the server receives them, and that non-2xx statuses come back as results rather than
 * throwing. It also checks that download writes the body to a file, or throws naming only the
 * host.
 */
package com.talsanix.infra.auth

import com.talsanix.core.auth.HttpResult
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.io.TempDir

class OkHttpAuthHttpTest {
    @TempDir
    lateinit var dir: Path

    private val server = MockWebServer()
    /**
     * Every request is expected to carry TalsanixTest/1 as its user agent.
     */
    private val http = OkHttpAuthHttp(OkHttpClient(), "TalsanixTest/1")

    @AfterTest
    fun stop() = server.shutdown()

    @Test
    fun `each call goes out with its method, headers and body, and every status comes back`() {
        // The codes run 200, 250 and so on up to 550, with bodies b0 to b7, so call i must get
        // code 200 + 50i; call 3, for example, gets 350 and "b3".
        repeat(8) { server.enqueue(MockResponse().setResponseCode(200 + it * 50).setBody("b$it")) }
        val url = server.url("/auth").toString()
        val avatar = dir.resolve("avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val results = listOf(
            http.postForm(url, mapOf("code" to "a b")),
            http.postJson(url, "{}", bearer = "t1"),
            http.get(url, bearer = null),
            http.getWithHeaders(url, mapOf("X-Api" to "k", "User-Agent" to "other")),
            http.postJsonWithHeaders(url, "[]", mapOf("X-Api" to "k")),
            http.putJson(url, "{}", bearer = "t2"),
            http.delete(url, bearer = "t3"),
            http.postMultipart(url, bearer = "t4", fields = mapOf("variant" to "slim"), file = avatar),
        )

        assertEquals((0 until 8).map { HttpResult(200 + it * 50, "b$it") }, results)
        val requests = List(8) { server.takeRequest() }
        assertEquals(listOf("POST", "POST", "GET", "GET", "POST", "PUT", "DELETE", "POST"), requests.map { it.method })
        // getWithHeaders passed its own User-Agent, yet all eight requests must carry
        // TalsanixTest/1, so the configured agent takes precedence.
        assertTrue(requests.all { it.getHeader("User-Agent") == "TalsanixTest/1" && it.getHeader("Accept") == "application/json" })
        // Only a non-null bearer adds an Authorization header; the get with null and both
        // header-map calls send none.
        assertEquals(
            listOf(null, "Bearer t1", null, null, null, "Bearer t2", "Bearer t3", "Bearer t4"),
            requests.map { it.getHeader("Authorization") },
        )
        // The space in the form value is encoded as %20.
        assertEquals("code=a%20b", requests[0].body.readUtf8())
        assertEquals("application/json; charset=utf-8", requests[1].getHeader("Content-Type"))
        assertEquals(listOf("k", "k"), listOf(requests[3].getHeader("X-Api"), requests[4].getHeader("X-Api")))
        val multipart = requests[7].body.readUtf8()
        // The part must carry the field by name, the file under its own name, and image/png as its
        // type, which matches the .png file.
        assertTrue("name=\"variant\"" in multipart && "filename=\"avatar.png\"" in multipart && "Content-Type: image/png" in multipart)
    }

    @Test
    fun `download writes the file, and a failed one throws naming the host`() {
        server.enqueue(MockResponse().setBody("skin"))
        server.enqueue(MockResponse().setResponseCode(404))
        // The skins folder does not exist yet, so download must create the target's parent.
        val target = dir.resolve("skins/a.png")

        http.download(server.url("/skin.png").toString(), target)
        val failure = assertFailsWith<IOException> { http.download(server.url("/gone.png").toString(), dir.resolve("b.png")) }

        assertEquals("skin", target.readText())
        assertEquals("${server.hostName} answered 404", failure.message)
        // The failed download leaves no file behind.
        assertFalse(dir.resolve("b.png").exists())
        assertEquals("TalsanixTest/1", server.takeRequest().getHeader("User-Agent"))
    }
}
