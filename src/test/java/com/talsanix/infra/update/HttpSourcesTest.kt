/*
 * Exercises the client manifest, launcher update and range-fetch HTTP clients against an OkHttp
 * MockWebServer. The server replays enqueued responses in order and records every request it
 * receives. The manifest test sends a body that starts with a byte-order mark and holds relative,
 * space-padded URLs, and expects them resolved against the manifest's own URL while an absolute
 * URL is kept. Other tests check the error messages for non-2xx statuses, and check that the range
 * fetcher sends a Range header from a given offset and hands redirects back without following
 * them.
 */
package com.talsanix.infra.update

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class HttpSourcesTest {
    private val server = MockWebServer()
    private val client = OkHttpClient()

    /**
     * Runs after each test to release the server's port.
     */
    @AfterTest
    fun stop() = server.shutdown()

    @Test
    fun `the client manifest is read past a byte-order mark and its relative URLs resolved`() {
        server.enqueue(
            MockResponse().setBody(
                "\uFEFF" + """
                {"runtime": {"id": "jre", "version": "17", "url": "runtimes/jre.zip", "sha256": "ab"},
                 "artifacts": [
                   {"componentId": "client", "version": "1", "url": " ../client.jar ", "sha256": "cd", "targetPath": "client.jar"},
                   {"componentId": "lib", "version": "1", "url": "https://cdn.test/lib.jar", "sha256": "ef", "targetPath": "lib.jar"}],
                 "signature": "c2ln"}
                """.trimIndent(),
            ),
        )
        val url = server.url("/builds/1/manifest.json").toString()
        val source = HttpManifestSource(client)

        // Resolution is a separate step from fetching and takes the manifest's own URL as its
        // base.
        val manifest = source.resolveReferences(source.fetchManifest(url), url)

        // Worked case: "runtimes/jre.zip" against /builds/1/manifest.json drops the last segment,
        // giving /builds/1/runtimes/jre.zip.
        assertEquals(server.url("/builds/1/runtimes/jre.zip").toString(), manifest.runtime.url)
        // " ../client.jar " has to be trimmed before resolving, and ".." climbs from /builds/1/ to
        // /builds/, giving /builds/client.jar; the absolute cdn.test URL stays as written.
        assertEquals(
            listOf(server.url("/builds/client.jar").toString(), "https://cdn.test/lib.jar"),
            manifest.artifacts.map { it.url },
        )
        assertEquals("c2ln", manifest.signature)
    }

    @Test
    fun `the launcher update manifest is read`() {
        server.enqueue(MockResponse().setBody("""{"version": "2.0", "url": "https://cdn.test/l.exe", "sha256": "ab", "signature": "c2ln"}"""))

        val update = HttpLauncherUpdateSource(client).fetch(server.url("/update.json").toString())

        assertEquals(listOf("2.0", "https://cdn.test/l.exe", "ab", "c2ln"), listOf(update.version, update.url, update.sha256, update.signature))
    }

    @Test
    fun `a non-2xx answer throws for either manifest`() {
        // The responses are used in order: the 404 goes to the manifest fetch and the 500 to the
        // update fetch.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(500))
        val url = server.url("/m.json").toString()

        val manifest = assertFailsWith<IllegalArgumentException> { HttpManifestSource(client).fetchManifest(url) }
        // The message carries both the requested URL and the status code.
        assertEquals("Manifest fetch failed: $url (404)", manifest.message)
        val update = assertFailsWith<IllegalArgumentException> { HttpLauncherUpdateSource(client).fetch(url) }
        assertEquals("Launcher update metadata fetch failed: $url (500)", update.message)
    }

    @Test
    fun `the range fetcher asks from a byte, hands back the answer and follows no redirect`() {
        // The 206 answer describes bytes 5 to 9 of a 10-byte file; the 302 answer checks how
        // redirects are handled.
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 5-9/10").setBody("56789"))
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere"))
        // The second argument is sent as the User-Agent header, as checked below.
        val fetcher = OkHttpRangeFetcher(client, "TalsanixTest/1")

        val partial = fetcher.open(server.url("/f").toString(), 5)
        // The body is read and closed before the response itself is closed.
        val body = partial.body.use { it.readBytes().decodeToString() }
        partial.close()
        val moved = fetcher.open(server.url("/f").toString(), 0)
        moved.close()

        // The status, the Content-Range header and the body all come back as the server sent them.
        assertEquals(Triple(206, "bytes 5-9/10", "56789"), Triple(partial.code, partial.contentRange, body))
        val first = server.takeRequest()
        // Offset 5 becomes an open-ended range, "bytes=5-".
        assertEquals("bytes=5-", first.getHeader("Range"))
        assertEquals("TalsanixTest/1", first.getHeader("User-Agent"))
        assertEquals(302, moved.code)
        // With offset 0, no Range header is sent at all.
        assertNull(server.takeRequest().getHeader("Range"))
        // Only two requests means the 302 was not followed to /elsewhere.
        assertEquals(2, server.requestCount)
    }
}
