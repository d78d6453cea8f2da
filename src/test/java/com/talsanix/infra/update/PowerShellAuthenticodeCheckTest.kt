/*
 * Checks the text that PowerShellAuthenticodeCheck reports for a script's Authenticode signature,
 * and that it returns null when the signer is the expected publisher. The test makes a self-signed
 * code-signing certificate with openssl, copies it to the path named by STUB_AUTHENTICODE_CA, and
 * signs a script with osslsigncode. It then compares results for the matching publisher, a
 * different publisher, a prefix of the signer's CN and an unsigned file.
 */
package com.talsanix.infra.update

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class PowerShellAuthenticodeCheckTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Runs a tool inside dir and fails the test with the tool's combined output if its exit code
     * is not 0.
     */
    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)
    }

    @Test
    fun `a signed file passes for its publisher only and an unsigned one is refused`() {
        // The test's own code-signing certificate, trusted through the CA file that the stand-in reads.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-keyout", "key.pem", "-out", "cert.pem",
            "-subj", "/O=Talsanix Test/CN=Talsanix Games", "-addext", "extendedKeyUsage=codeSigning")
        // The parent folders are created first, and REPLACE_EXISTING lets repeated runs overwrite
        // an earlier copy.
        Files.copy(dir.resolve("cert.pem"), Path.of(System.getenv("STUB_AUTHENTICODE_CA")).createParentDirectories(),
            StandardCopyOption.REPLACE_EXISTING)
        val unsigned = dir.resolve("setup.ps1").apply { writeText("Write-Output 'installing'\r\n") }
        // The output name contains a space, so the check must handle paths with spaces.
        run("osslsigncode", "sign", "-certs", "cert.pem", "-key", "key.pem", "-in", "setup.ps1", "-out", "signed setup.ps1")
        val signed = dir.resolve("signed setup.ps1")
        val check = PowerShellAuthenticodeCheck()

        // Publisher names match case-insensitively: "talsanix games" is accepted for CN "Talsanix
        // Games".
        assertNull(check.problem(signed, "talsanix games"))
        assertEquals("it's signed by \"CN=Talsanix Games, O=Talsanix Test\", not Other Games", check.problem(signed, "Other Games"))
        // A name that the signer's CN only starts with is another publisher.
        assertEquals("it's signed by \"CN=Talsanix Games, O=Talsanix Test\", not Talsanix", check.problem(signed, "Talsanix"))
        // The unsigned original reports the NotSigned status.
        assertEquals("its digital signature is NotSigned", check.problem(unsigned, "Talsanix Games"))
    }
}
