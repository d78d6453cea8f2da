/*
 * Collects Windows Java installations from three sources in turn: JAVA_HOME, child directories of
 * fixed Program Files roots, and subkeys of the JavaSoft JDK registry key read through reg. Each
 * candidate home goes through resolveJavaBinary, which prefers bin/javaw.exe over bin/java.exe and
 * runs the binary with -version to read its version. Results are deduplicated by executable path.
 * Directory-listing and process failures are swallowed, so those sources just contribute nothing.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.model.RuntimeInstallation
import com.talsanix.core.model.RuntimeSource
import com.talsanix.core.runtime.RuntimeDetector
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Windows runtime detection. Looks at JAVA_HOME, common Program Files install roots and the
 * JavaSoft JDK registry key. Prefers javaw.exe for the game launch binary.
 */
class WindowsRuntimeDetector : RuntimeDetector {

    override fun detectInstallations(): List<RuntimeInstallation> {
        val candidates = mutableListOf<RuntimeInstallation>()

        // A blank JAVA_HOME is treated like an unset one.
        System.getenv("JAVA_HOME")?.takeIf { it.isNotBlank() }?.let { home ->
            resolveJavaBinary(Path.of(home), RuntimeSource.JAVA_HOME)?.let { candidates.add(it) }
        }

        // Every direct child of a root counts as a possible home, for example Program
        // Files\Java\jdk-17.
        for (base in commonInstallRoots()) {
            if (Files.exists(base)) {
                try {
                    Files.list(base).use { stream ->
                        stream.forEach { child ->
                            resolveJavaBinary(child, RuntimeSource.SYSTEM)?.let { candidates.add(it) }
                        }
                    }
                } catch (_: Exception) { /* unreadable directory: skip */ }
            }
        }

        candidates.addAll(queryRegistryInstallations())
        // distinctBy keeps the first occurrence, so a JAVA_HOME entry wins over the same
        // executable found again later.
        return candidates.distinctBy { it.path }
    }

    private fun resolveJavaBinary(home: Path, source: RuntimeSource): RuntimeInstallation? {
        val javaw = home.resolve("bin").resolve("javaw.exe")
        val java = home.resolve("bin").resolve("java.exe")
        // A home with neither binary yields null through the early return in the else branch.
        val executable = when {
            Files.exists(javaw) -> javaw
            Files.exists(java) -> java
            else -> return null
        }
        val version = readVersion(executable.toFile()) ?: "unknown"
        return RuntimeInstallation(
            id = "${source.name.lowercase()}-${home.fileName}",
            path = executable.toString(),
            version = version,
            vendor = "unknown",
            verified = true,
            source = source
        )
    }

    private fun readVersion(executable: File): String? = try {
        // java -version writes to stderr. Merging the streams lets one reader capture it and
        // leaves no unread pipe to block the child.
        val process = ProcessBuilder(executable.absolutePath, "-version").redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        // For example, output containing java version "21.0.1" gives 21.0.1. Output without a
        // quoted version gives null.
        Regex("version \"([^\"]+)\"").find(out)?.groupValues?.get(1)
    } catch (_: Exception) { null }

    private fun commonInstallRoots(): List<Path> {
        // Both variables fall back to the usual default paths when unset.
        val programFiles = System.getenv("ProgramFiles") ?: "C:\\Program Files"
        val programFilesX86 = System.getenv("ProgramFiles(x86)") ?: "C:\\Program Files (x86)"
        return listOf(
            Path.of(programFiles, "Java"),
            Path.of(programFiles, "Eclipse Adoptium"),
            Path.of(programFilesX86, "Java")
        )
    }

    private fun queryRegistryInstallations(): List<RuntimeInstallation> = try {
        val cmd = listOf("reg", "query", "HKLM\\SOFTWARE\\JavaSoft\\JDK")
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        parseRegistryOutput(out)
    } catch (_: Exception) { emptyList() }

    private fun parseRegistryOutput(output: String): List<RuntimeInstallation> {
        // Only full key lines starting with HKEY are kept, and the last path segment is used when
        // it starts with a digit. For example, ...\JavaSoft\JDK\17.0.2 yields 17.0.2.
        val versions = output.lines()
            .map { it.trim() }
            .filter { it.startsWith("HKEY") }
            .mapNotNull { line -> line.substringAfterLast("\\", "").let { if (it.firstOrNull()?.isDigit() == true) it else null } }
        // One reg process per version, asking only for that subkey's JavaHome value.
        return versions.mapNotNull { version ->
            val process = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\JavaSoft\\JDK\\$version", "/v", "JavaHome")
                .redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor()
            // A value line looks like JavaHome, REG_SZ and the path, separated by runs of spaces.
            // Splitting on two or more whitespace characters keeps single spaces inside the path,
            // and the last field is the path.
            val javaHome = out.lines().map { it.trim() }
                .firstOrNull { it.contains("JavaHome") }
                ?.split(Regex("\\s{2,}"))?.lastOrNull()?.trim()
            javaHome?.let { resolveJavaBinary(Path.of(it), RuntimeSource.REGISTRY) }
        }
    }
}
