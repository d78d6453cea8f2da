/*
 * Checks the download classes against a MockWebServer and temporary files. OkHttpDownloader must
 * write bodies, report progress as deltas, and leave nothing behind on failure. HybridDownloader
 * must copy local paths and file URIs itself and pass http URLs to the downloader it wraps.
 * OkHttpApi must return bodies and name only the host when a request fails.
 */
package com.talsanix.infra.download

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.jupiter.api.io.TempDir

class DownloadersTest {
    @TempDir
    lateinit var dir: Path

    private val server = MockWebServer()
    private val client = OkHttpClient()

    @AfterTest
    fun stop() = server.shutdown()

    @Test
    fun `an HTTP download writes the body and reports deltas that add up to its size`() {
        // The body is 150000 bytes, so however many deltas the downloader reports, they must add
        // up to 150000.
        val bytes = ByteArray(150_000) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        // The sub folder does not exist, so the downloader must create it.
        val target = dir.resolve("sub/file.bin")
        var total = 0L

        OkHttpDownloader(client).download(server.url("/file.bin").toString(), target) { total += it }

        assertContentEquals(bytes, Files.readAllBytes(target))
        assertEquals(bytes.size.toLong(), total)
    }

    @Test
    fun `a failed HTTP download leaves neither the target nor its part file`() {
        server.enqueue(MockResponse().setResponseCode(503))
        val target = dir.resolve("file.bin")

        assertFailsWith<IllegalArgumentException> { OkHttpDownloader(client).download(server.url("/f").toString(), target) }

        // The .part file is checked as well: a failed download must not leave a partial file
        // beside the target.
        assertFalse(target.exists() || dir.resolve("file.bin.part").exists())
    }

    @Test
    fun `the hybrid downloader copies local paths and file URIs and hands http URLs on`() {
        val source = dir.resolve("source.txt").apply { writeText("local") }
        server.enqueue(MockResponse().setBody("remote"))
        val downloader = HybridDownloader(OkHttpDownloader(client))
        var reported = 0L

        // The surrounding spaces are trimmed before the local copy. reported keeps the last delta,
        // which must be 5, the full length of "local".
        downloader.download(" $source ", dir.resolve("a/copy.txt")) { reported = it }
        downloader.download(source.toUri().toString(), dir.resolve("b/copy.txt"))
        // An upper-case HTTP scheme behind a leading space must still count as an http URL and
        // reach the server.
        downloader.download(" " + server.url("/x.jar").toString().replace("http:", "HTTP:"), dir.resolve("x.jar"))

        assertEquals(listOf("local", "local"), listOf(dir.resolve("a/copy.txt").readText(), dir.resolve("b/copy.txt").readText()))
        assertEquals(5L, reported)
        assertEquals("remote", dir.resolve("x.jar").readText())
    }

    @Test
    fun `the hybrid downloader tells a missing source from a directory`() {
        val downloader = HybridDownloader(OkHttpDownloader(client))
        val missing = dir.resolve("missing.txt")
        val folder = dir.resolve("folder").createDirectory()

        // The two failures are told apart by message: a path that does not exist, versus one that
        // is a directory.
        val absent = assertFailsWith<IllegalArgumentException> { downloader.download(missing.toString(), dir.resolve("t")) }
        val notFile = assertFailsWith<IllegalArgumentException> { downloader.download(folder.toString(), dir.resolve("t")) }

        assertEquals("Local file does not exist: $missing", absent.message)
        assertEquals("Local file is not a regular file: $folder", notFile.message)
    }

    @Test
    fun `the mod API returns bodies and names only the host when an answer fails`() {
        server.enqueue(MockResponse().setBody("""{"hits": []}"""))
        server.enqueue(MockResponse().setBody("""{"ok": true}"""))
        server.enqueue(MockResponse().setResponseCode(404))
        val api = OkHttpApi(client, "TalsanixTest/1")

        assertEquals("""{"hits": []}""", api.get(server.url("/v2/search?q=x").toString()))
        assertEquals("""{"ok": true}""", api.post(server.url("/v2/files").toString(), """{"hashes": []}"""))
        // The query carries token=t, and the expected message excludes both the path and the
        // query, naming only the host.
        val failure = assertFailsWith<IOException> { api.get(server.url("/v2/secret?token=t").toString()) }

        assertEquals("${server.hostName} answered 404", failure.message)
        // Requests come back in the order they were sent, so the first one is the search GET.
        assertEquals("TalsanixTest/1", server.takeRequest().getHeader("User-Agent"))
        val post = server.takeRequest()
        assertEquals("POST" to """{"hashes": []}""", post.method to post.body.readUtf8())
        // The POST body is sent as JSON with a UTF-8 charset.
        assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"))
    }
}
