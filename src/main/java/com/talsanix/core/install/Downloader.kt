package com.talsanix.core.install

import java.nio.file.Path

interface Downloader {
    fun download(url: String, targetFile: Path)

    /** [onBytes] receives the bytes written since its last call. */
    fun download(url: String, targetFile: Path, onBytes: (Long) -> Unit)
}
