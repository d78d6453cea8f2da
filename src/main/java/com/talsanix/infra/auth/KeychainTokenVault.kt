/*
 * Keeps one Keychain generic password per account under a shared service name by calling the
 * Security framework's C functions through JNA. Every call first looks the item up by its service
 * and account bytes. Read copies the returned data, write modifies a found item or adds a new one,
 * and remove deletes a found item. Buffers and item references returned by the lookup are freed in
 * finally blocks: data through SecKeychainItemFreeContent and item references through CFRelease.
 */
package com.talsanix.infra.auth

import com.talsanix.core.auth.TokenVault
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Stores each token as a **Keychain generic password** via the Security
 * framework, reached over JNA.
 *
 * One item per account, all filed under the given service name.
 */
class KeychainTokenVault(
    private val service: String = SERVICE,
) : TokenVault {

    /**
     * Each function returns an OSStatus in which zero means success, and every name and length is
     * given as a byte count rather than a character count.
     */
    interface Security : Library {
        fun SecKeychainAddGenericPassword(
            keychain: Pointer?,
            serviceNameLength: Int, serviceName: ByteArray,
            accountNameLength: Int, accountName: ByteArray,
            passwordLength: Int, passwordData: ByteArray,
            itemRef: PointerByReference?,
        ): Int

        fun SecKeychainFindGenericPassword(
            keychainOrArray: Pointer?,
            serviceNameLength: Int, serviceName: ByteArray,
            accountNameLength: Int, accountName: ByteArray,
            passwordLength: IntByReference?, passwordData: PointerByReference?,
            itemRef: PointerByReference?,
        ): Int

        fun SecKeychainItemModifyAttributesAndData(
            itemRef: Pointer, attrList: Pointer?,
            length: Int, data: ByteArray,
        ): Int

        fun SecKeychainItemDelete(itemRef: Pointer): Int

        fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?): Int
    }

    interface CoreFoundation : Library {
        fun CFRelease(ref: Pointer)
    }

    /**
     * Loading happens at construction, so creating the vault fails where the Security framework
     * can't be loaded.
     */
    private val security: Security = Native.load("Security", Security::class.java)

    // Item references handed out by SecKeychain are released through CoreFoundation.
    private val cf: CoreFoundation = Native.load("CoreFoundation", CoreFoundation::class.java)

    @Synchronized
    override fun read(accountId: String): String? {
        val account = utf8(accountId)
        val length = IntByReference()
        val data = PointerByReference()
        // No item reference is requested here, so only the returned data buffer needs freeing.
        val status = security.SecKeychainFindGenericPassword(
            null,
            service.toByteArray(Charsets.UTF_8).size, utf8(service),
            account.size, account,
            length, data, null,
        )
        // Any non-zero status, including a missing item, is treated as no token.
        if (status != 0) return null
        return try {
            // The length is in bytes, so a token "é" comes back as 2 bytes and decodes to one
            // character.
            String(data.value.getByteArray(0, length.value), Charsets.UTF_8)
        } finally {
            security.SecKeychainItemFreeContent(null, data.value)
        }
    }

    @Synchronized
    override fun write(accountId: String, token: String) {
        val serviceBytes = utf8(service)
        val accountBytes = utf8(accountId)
        val tokenBytes = utf8(token)

        // Modify in place when the item exists instead of adding a second one.
        val existing = PointerByReference()
        val found = security.SecKeychainFindGenericPassword(
            null,
            serviceBytes.size, serviceBytes,
            accountBytes.size, accountBytes,
            null, null, existing,
        )
        val status = if (found == 0) {
            try {
                // A null attribute list changes only the stored password and leaves the item's
                // service and account as they are.
                security.SecKeychainItemModifyAttributesAndData(
                    existing.value, null, tokenBytes.size, tokenBytes,
                )
            } finally {
                cf.CFRelease(existing.value)
            }
        } else {
            security.SecKeychainAddGenericPassword(
                null,
                serviceBytes.size, serviceBytes,
                accountBytes.size, accountBytes,
                tokenBytes.size, tokenBytes,
                null,
            )
        }
        // A failure from either branch throws IllegalStateException carrying the status code.
        if (status != 0) error("Keychain refused to save the sign-in (OSStatus $status)")
    }

    @Synchronized
    override fun remove(accountId: String) {
        val serviceBytes = utf8(service)
        val accountBytes = utf8(accountId)
        val item = PointerByReference()
        val found = security.SecKeychainFindGenericPassword(
            null,
            serviceBytes.size, serviceBytes,
            accountBytes.size, accountBytes,
            null, null, item,
        )
        // A missing item is not an error, and removal simply does nothing.
        if (found != 0) return
        try {
            security.SecKeychainItemDelete(item.value)
        } finally {
            cf.CFRelease(item.value)
        }
    }

    private fun utf8(value: String): ByteArray = value.toByteArray(Charsets.UTF_8)

    companion object {
        // Items are found by service and account together, so a vault built with a different
        // service name won't see tokens stored under this one.
        const val SERVICE = "Fireout Client"
    }
}
