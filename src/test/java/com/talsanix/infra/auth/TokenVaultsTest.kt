/*
 * Checks the token vaults, each writing, reading and removing one token per account: the DPAPI
 * vault's file storage, and the Keychain vault keyed by account and service.
 */
package com.talsanix.infra.auth

import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class TokenVaultsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the DPAPI vault keeps each account's token sealed in its file`() {
        val file = dir.resolve("auth/tokens.json")
        val vault = DpapiTokenVault(file)

        vault.write("alice", "token-of-alice")
        vault.write("bob", "token-of-bob")
        vault.remove("alice")

        assertNull(vault.read("alice"))
        // A fresh vault on the same file still reads bob's token, so writes persist and removing
        // alice leaves bob's entry in place.
        assertEquals("token-of-bob", DpapiTokenVault(file).read("bob"))
        // No token may appear as plain text in the file.
        assertFalse("token-of" in file.readText())
    }

    @Test
    fun `the DPAPI vault reads a value it can't unseal as absent`() {
        val file = dir.resolve("tokens.json").apply { writeText("""{"carol": "c2VhbGVkIGZvciBzb21lb25lIGVsc2U="}""") }

        // carol's stored value cannot be unsealed, so read returns null instead of throwing.
        assertNull(DpapiTokenVault(file).read("carol"))
    }

    @Test
    fun `the Keychain vault writes, overwrites, reads and removes one item per account and service`() {
        val vault = KeychainTokenVault()

        vault.write("alice", "first")
        vault.write("alice", "second")

        assertEquals("second", vault.read("alice"))
        // A vault with another service name does not see alice's item.
        assertNull(KeychainTokenVault("Another Service").read("alice"))
        vault.remove("alice")
        assertNull(vault.read("alice"))
    }
}
