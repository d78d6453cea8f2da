package com.talsanix.core.platform

import java.nio.file.Path

/** The operating system and CPU architecture that the launcher runs on, or is asked about. */
class HostPlatform(osName: String, arch: String) {
    val isWindows: Boolean = osName.startsWith("Windows", ignoreCase = true)

    private val arch = normalizedArch(arch)

    /** Lower-case names of the java executables on this platform. */
    val javaExecutableNames: Set<String> = if (isWindows) setOf("javaw.exe", "java.exe") else setOf("java")

    /** The java executable that starts the game from the runtime home [dir]. */
    fun gameJavaIn(dir: Path): Path = dir.resolve("bin").resolve(if (isWindows) "javaw.exe" else "java")

    /** True when a release file's OS_ARCH names this platform's architecture. */
    fun mojangArchMatches(osArch: String): Boolean = normalizedArch(osArch) == arch

    companion object {
        val current = HostPlatform(System.getProperty("os.name"), System.getProperty("os.arch"))

        // x86_64 and amd64 name one architecture, and so do aarch64 and arm64.
        private fun normalizedArch(arch: String): String = when (val name = arch.trim().lowercase()) {
            "x86_64", "amd64" -> "x64"
            "aarch64", "arm64" -> "arm64"
            else -> name
        }
    }
}
