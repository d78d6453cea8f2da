/*
 * Computes SHA-256 digests of files or streams as lowercase hex, reading the bytes in fixed-size
 * chunks.
 */
package com.talsanix.infra.install

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object Hashing {
    fun sha256(path: Path): String = Files.newInputStream(path).use { input -> sha256(input) }

    fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) {
                break
            }
            digest.update(buffer, 0, read)
        }
        // Each byte becomes two hex digits, e.g. byte -1 gives ff, for 64 characters in all.
        return digest.digest().joinToString(separator = "") { value -> "%02x".format(value) }
    }
}
