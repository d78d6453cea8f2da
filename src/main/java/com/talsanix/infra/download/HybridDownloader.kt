package com.talsanix.infra.download

import com.talsanix.core.install.Downloader

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Source-agnostic [Downloader]: `http(s)://…` sources go to [httpDownloader]; anything else is
 * treated as a local path.
 *
 * The local branch copies to a `.part` sibling and atomically moves it to `targetFile`, so
 * `targetFile` never exists in a partial state; parent directories are created on demand and
 * an existing `targetFile` is replaced. After the move, [onBytes] receives the file's size.
 */
class HybridDownloader(
    private val httpDownloader: Downloader,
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
        // Trimming lets a padded URL still match the scheme check, and keeps stray whitespace out
        // of a local path.
        val source = url.trim()
        if (
            source.startsWith("http://", ignoreCase = true) ||
            source.startsWith("https://", ignoreCase = true)
        ) {
            httpDownloader.download(source, targetFile, onBytes)
            return
        }

        val sourcePath = resolveLocalPath(source)
        // Existence is checked first so a missing source and a directory source produce distinct
        // messages.
        require(Files.exists(sourcePath)) { "Local file does not exist: $sourcePath" }
        require(Files.isRegularFile(sourcePath)) { "Local file is not a regular file: $sourcePath" }

        // Copying into a missing directory would fail, so parents are created first.
        Files.createDirectories(targetFile.parent)
        // The .part file sits beside the target so both are on one filesystem, which ATOMIC_MOVE
        // requires. A stale .part from an earlier run is overwritten.
        val temp = targetFile.resolveSibling("${targetFile.fileName}.part")
        Files.copy(sourcePath, temp, StandardCopyOption.REPLACE_EXISTING)
        Files.move(
            temp,
            targetFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
        // Progress arrives as a single call carrying the whole size, only after the move
        // succeeded.
        onBytes(Files.size(targetFile))
    }

    /** `file:` URIs resolve via the URI; anything else is taken literally. */
    private fun resolveLocalPath(source: String): Path =
        if (source.startsWith("file:", ignoreCase = true)) Path.of(URI(source)) else Path.of(source)

}
