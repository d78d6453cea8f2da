package com.talsanix.infra.download

import com.talsanix.core.install.Downloader

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP-only downloader. Downloads to `<target>.part` and atomically moves to the target —
 * an interrupted download never leaves a half-file at the real target.
 */
class OkHttpDownloader(
    private val client: OkHttpClient,
) : Downloader {
    override fun download(
        url: String,
        targetFile: Path,
    ) = download(url, targetFile) {}

    override fun download(
        url: String,
        targetFile: Path,
        onBytes: (Long) -> Unit,
    ) {
        // Created before the request so no directory work happens mid-transfer.
        Files.createDirectories(targetFile.parent)
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { resp ->
            require(resp.isSuccessful) { "Failed download: $url (${resp.code})" }
            val body = checkNotNull(resp.body) { "Empty response body for $url" }
            // .part is a SIBLING of the target so it shares a filesystem (atomic move).
            val temp = targetFile.resolveSibling("${targetFile.fileName}.part")
            // Any failure while writing deletes the partial file, then getOrThrow rethrows the
            // original error.
            runCatching {
                body.byteStream().use { input ->
                    Files.newOutputStream(temp).use { output -> input.copyWithProgress(output, onBytes) }
                }
            }.onFailure {
                // A failed attempt must not leave its partial file behind.
                Files.deleteIfExists(temp)
            }.getOrThrow()
            Files.move(
                temp,
                targetFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
    }

    private fun InputStream.copyWithProgress(
        output: OutputStream,
        onBytes: (Long) -> Unit,
    ) {
        val buffer = ByteArray(BUFFER_SIZE)
        var read = read(buffer)
        // read returns -1 only at end of stream. With a non-empty buffer it blocks rather than
        // return 0, so the loop cannot spin.
        while (read >= 0) {
            output.write(buffer, 0, read)
            // onBytes receives per-chunk deltas, not a running total. A 150000-byte body might
            // arrive as 65536, 65536 and 18928, but reads may return fewer.
            onBytes(read.toLong())
            read = read(buffer)
        }
    }

    private companion object {
        const val BUFFER_SIZE = 65536
    }
}
