/*
 * Finds Java runtimes on macOS by probing JAVA_HOME and a fixed list of directories, turning each
 * match into a RuntimeInstallation. resolve picks the java binary, reads version, vendor and
 * architecture from the release file, and drops runtimes whose architecture the platform rejects.
 * The JAVA_HOME candidate is added first and duplicates by executable path keep the first, so a
 * runtime found both ways reports source JAVA_HOME.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.model.RuntimeInstallation
import com.talsanix.core.model.RuntimeSource
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.runtime.RuntimeDetector
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * macOS JVM discovery. Candidates come from `$JAVA_HOME` and these directories:
 *
 * - `/Library/Java/JavaVirtualMachines` and `~/Library/Java/JavaVirtualMachines`
 * - Homebrew: `/opt/homebrew/opt` and `/usr/local/opt`
 * - SDKMAN: `~/.sdkman/candidates/java`
 * - `/usr/lib/jvm`
 *
 * Each entry is checked for `Contents/Home`, `libexec/openjdk.jdk/Contents/Home`
 * or the entry itself containing `bin/java`.
 */
class MacRuntimeDetector(
    private val home: Path = Path.of(System.getProperty("user.home")),
    private val platform: HostPlatform = HostPlatform.current,
) : RuntimeDetector {
    override fun detectInstallations(): List<RuntimeInstallation> {
        val found = ArrayList<RuntimeInstallation>()
        System.getenv("JAVA_HOME")?.takeIf { it.isNotBlank() }?.let { raw ->
            resolve(Path.of(raw), RuntimeSource.JAVA_HOME)?.let(found::add)
        }
        for (root in roots()) {
            if (!Files.isDirectory(root)) continue
            // Errors while listing a root are swallowed, so one unreadable directory does not stop
            // the scan of the rest.
            runCatching {
                Files.list(root).use { entries ->
                    entries.toList().forEach { entry ->
                        resolve(entry, RuntimeSource.SYSTEM)?.let(found::add)
                    }
                }
            }
        }
        return found.distinctBy { it.path }
    }

    private fun roots(): List<Path> = listOf(
        Path.of("/Library/Java/JavaVirtualMachines"),
        home.resolve("Library/Java/JavaVirtualMachines"),
        // Homebrew formula directories; the formula name becomes part of the installation id.
        Path.of("/opt/homebrew/opt"),
        Path.of("/usr/local/opt"),
        home.resolve(".sdkman/candidates/java"),
        Path.of("/usr/lib/jvm"),
    )

    private fun resolve(dir: Path, source: RuntimeSource): RuntimeInstallation? {
        val candidates = listOf(
            dir.resolve("Contents/Home"),
            dir.resolve("libexec/openjdk.jdk/Contents/Home"),
            dir,
        )
        // The bundle layout wins over the Homebrew layout, and the directory itself is the last
        // resort.
        val javaHome = candidates.firstOrNull { Files.isRegularFile(it.resolve("bin/java")) } ?: return null
        val java = javaHome.resolve("bin/java")
        val release = runCatching { Files.readAllLines(javaHome.resolve("release")) }.getOrDefault(emptyList())
        // Runs java -version only when the release file has no JAVA_VERSION, then falls back to
        // unknown.
        val version = release.releaseValue("JAVA_VERSION") ?: readVersion(java) ?: "unknown"
        val osArch = release.releaseValue("OS_ARCH")
        // A SYSTEM entry temurin-17.jdk gets id system-temurin-17.jdk; a missing OS_ARCH counts as
        // 64-bit, as do aarch64 and x86_64.
        val installation = RuntimeInstallation(
            id = "${source.name.lowercase()}-${dir.fileName}",
            path = java.toString(),
            version = version,
            vendor = release.releaseValue("IMPLEMENTOR") ?: "unknown",
            is64Bit = osArch == null || osArch.contains("64"),
            source = source,
        )
        if (osArch != null && !platform.mojangArchMatches(osArch)) {
            return null
        }
        return installation
    }

    private fun readVersion(java: Path): String? = runCatching {
        val process = ProcessBuilder(java.toString(), "-version").redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        process.waitFor(PROBE_TIMEOUT_S, TimeUnit.SECONDS)
        // Takes the quoted text after version, so openjdk version "17.0.2" yields 17.0.2; any
        // failure returns null.
        Regex("version \"([^\"]+)\"").find(text)?.groupValues?.get(1)
    }.getOrNull()

    /**
     * Reads KEY=value lines, stripping surrounding quotes: JAVA_VERSION="21" gives 21.
     */
    private fun List<String>.releaseValue(key: String): String? =
        firstOrNull { it.startsWith("$key=") }?.substringAfter('=')?.trim('"')

    private companion object {
        const val PROBE_TIMEOUT_S = 20L
    }
}
