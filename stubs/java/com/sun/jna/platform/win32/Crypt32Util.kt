// Stand-in for jna-platform's Crypt32Util, whose calls need Windows' DPAPI (crypt32.dll). It sits
// ahead of jna-platform on the test classpath only. Like DPAPI it seals bytes for the current OS
// user: AES-GCM under a key drawn from the user's name and home folder, with the name bound in, so
// bytes that it did not seal for this user throw on unsealing.
package com.sun.jna.platform.win32

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private const val IV_SIZE = 12
    private val user = System.getProperty("user.name").toByteArray(Charsets.UTF_8)
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(user + System.getProperty("user.home").toByteArray(Charsets.UTF_8)),
        "AES",
    )

    @JvmStatic
    fun cryptProtectData(data: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data)
    }

    @JvmStatic
    fun cryptUnprotectData(data: ByteArray): ByteArray {
        require(data.size > IV_SIZE) { "The data is not sealed for this user" }
        return cipher(Cipher.DECRYPT_MODE, data.copyOf(IV_SIZE)).doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, key, GCMParameterSpec(128, iv))
        updateAAD(user)
    }
}
