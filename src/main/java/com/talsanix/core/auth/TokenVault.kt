package com.talsanix.core.auth

/** Keeps one sign-in token per account. */
interface TokenVault {
    fun read(accountId: String): String?

    fun write(accountId: String, token: String)

    fun remove(accountId: String)
}
