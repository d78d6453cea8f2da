package com.talsanix.core.service

import java.nio.file.Path

interface AuthenticodeCheck {
    /** Why [file] is not validly signed by [publisher], or null when it is. */
    fun problem(file: Path, publisher: String): String?
}
