/*
 * Checks runtime detection three ways. It takes the current platform's detector, and reads macOS
 * JDK bundles from their release files, filtered by architecture. It also gathers Windows homes
 * from Program Files and a registry stub folder, keeping each home once.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.model.RuntimeInstallation
import com.talsanix.core.model.RuntimeSource
import com.talsanix.core.platform.HostPlatform
import java.io.File
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class RuntimeDetectorsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Windows homes link their java.exe to this JVM's java, so running it reports thisVersion.
     */
    private val thisJava = Path.of(System.getProperty("java.home"), "bin", "java")
    private val thisVersion = System.getProperty("java.version")

    @Test
    fun `this machine gets the mac detector, which finds the JDKs under usr lib jvm`() {
        val detector = RuntimeDetectors.forCurrent()

        assertIs<MacRuntimeDetector>(detector)
        val found = detector.detectInstallations()
        assertTrue(found.any { it.path.startsWith("/usr/lib/jvm/") && it.version != "unknown" }, "$found")
    }

    @Test
    fun `JDK bundles in the home are found with their release file, other architectures left out`() {
        // bin/java is an empty file, so the version and vendor expected below can only come from
        // the release file.
        fun bundle(name: String, arch: String) = dir.resolve("Library/Java/JavaVirtualMachines/$name/Contents/Home").apply {
            resolve("bin/java").createParentDirectories().createFile()
            resolve("release").writeText("JAVA_VERSION=\"21.0.2\"\nIMPLEMENTOR=\"Azul Systems, Inc.\"\nOS_ARCH=\"$arch\"\n")
        }
        val arm = bundle("zulu-21.jdk", "aarch64")
        bundle("zulu-21-x64.jdk", "x86_64")

        // HostPlatform treats aarch64 and arm64 as one architecture, so only the aarch64 bundle
        // matches; the x86_64 one is left out.
        val found = MacRuntimeDetector(dir, HostPlatform("Mac OS X", "arm64")).detectInstallations()
            .filter { it.path.startsWith(dir.toString()) }

        // The id is "system-" plus the bundle folder name. verified keeps its false default, and
        // is64Bit its true one.
        val expected = RuntimeInstallation(
            id = "system-zulu-21.jdk",
            path = arm.resolve("bin/java").toString(),
            version = "21.0.2",
            vendor = "Azul Systems, Inc.",
            source = RuntimeSource.SYSTEM,
        )
        assertEquals(listOf(expected), found)
    }

    @Test
    fun `windows homes come from Program Files and the registry, a home found twice kept once`() {
        // Both folders come from the environment and are emptied first, so only the homes made
        // here are found.
        val programFiles = File(System.getenv("ProgramFiles")).apply { deleteRecursively() }.toPath()
        val registry = File(System.getenv("STUB_REGISTRY_DIR")).apply { deleteRecursively() }.toPath()
        fun home(path: Path) = path.apply { resolve("bin").createDirectories().resolve("java.exe").createSymbolicLinkPointingTo(thisJava) }
        // The stub keeps a registry key as nested folders and its JavaHome value as a file holding
        // the home path.
        fun registered(version: String, home: Path) =
            registry.resolve("HKLM/SOFTWARE/JavaSoft/JDK/$version").createDirectories().resolve("JavaHome").writeText(home.toString())
        val jdk17 = home(programFiles.resolve("Java/jdk-17"))
        val jdk21 = home(dir.resolve("Tools/jdk-21"))
        registered("17.0.2", jdk17)
        registered("21", jdk21)

        val found = WindowsRuntimeDetector().detectInstallations()

        fun expected(id: String, home: Path, source: RuntimeSource) =
            RuntimeInstallation(id, home.resolve("bin/java.exe").toString(), thisVersion, "unknown", verified = true, source = source)
        // jdk-17 is both in Program Files and registered, yet it appears once, as SYSTEM; jdk-21
        // appears as REGISTRY. The key names 17.0.2 and 21 are not used: each version is this
        // JVM's.
        assertEquals(listOf(expected("system-jdk-17", jdk17, RuntimeSource.SYSTEM), expected("registry-jdk-21", jdk21, RuntimeSource.REGISTRY)), found)
    }
}
