/*
 * Tests the manifest signing tool end to end by launching its main class in a child JVM on this
 * test's classpath. The private key reaches the tool only through the TALSANIX_SIGNING_KEY
 * environment variable. The key pair is parsed from keygen's output, and both manifest kinds are
 * signed in place. Each signed file is then decoded with JsonCodec and checked by its Ed25519
 * verifier against the public key, including that changed fields or a blank key are refused. A
 * second test expects exit code 2 and an untouched file when the key is missing or the command is
 * unknown.
 */
package com.talsanix.infra.update

import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.LauncherUpdateManifest
import com.talsanix.infra.storage.JsonCodec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class ManifestSignerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Has relative URLs and no signature field, so any signature in the file after signing came
     * from the tool.
     */
    private val clientManifest = """
        {"runtime": {"id": "jre-17", "version": "17.0.2", "url": "runtime.zip", "sha256": "ab12"},
         "artifacts": [{"componentId": "client", "version": "1.0", "url": "client.jar", "sha256": "cd34",
                        "targetPath": "client.jar"}]}
    """.trimIndent()

    /** Runs the signer's main in a child java, as its users run it. */
    private fun signer(vararg args: String, signingKey: String? = null): Pair<Int, String> {
        // java.home is the running JVM, so the child process uses the same Java as the test.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // ManifestSignerKt is the class Kotlin generates for the top-level functions of
        // ManifestSigner.kt.
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), "com.talsanix.infra.update.ManifestSignerKt")
        // Merges stderr into stdout, so error messages show up in the returned output.
        val builder = ProcessBuilder(command + args).redirectErrorStream(true)
        // Removes any inherited key first, so a key set in the outer environment cannot mask the
        // missing-key case.
        builder.environment().remove("TALSANIX_SIGNING_KEY")
        signingKey?.let { builder.environment()["TALSANIX_SIGNING_KEY"] = it }
        val process = builder.start()
        // Reads all output before waitFor, so a full pipe buffer cannot block the child process.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    private fun keygen(): Pair<String, String> {
        val (code, output) = signer("keygen")
        assertEquals(0, code, output)
        // Takes the first line that starts with the label and keeps the text after its last space
        // as the key.
        fun key(label: String) = output.lines().first { it.startsWith(label) }.substringAfterLast(' ')
        return key("PRIVATE") to key("PUBLIC")
    }

    @Test
    fun `keygen's pair signs both manifests so that the verifiers accept them`() {
        val (privateKey, publicKey) = keygen()
        // A byte-order mark is put in front, so signing must cope with one.
        val client = dir.resolve("manifest.json").apply { writeText("\uFEFF" + clientManifest) }
        val update = dir.resolve("update.json").apply { writeText("""{"version": "2.0", "url": "https://example.test/l.exe", "sha256": "ef"}""") }

        assertEquals(0, signer("sign-client", client.toString(), signingKey = privateKey).first)
        assertEquals(0, signer("sign-launcher", update.toString(), signingKey = privateKey).first)

        val signedClient = JsonCodec.json.decodeFromString(ClientBuildManifest.serializer(), client.readText())
        Ed25519ManifestSignatureVerifier().verifyOrThrow(signedClient, publicKey)
        val signedUpdate = JsonCodec.json.decodeFromString(LauncherUpdateManifest.serializer(), update.readText())
        Ed25519LauncherUpdateSignatureVerifier().verifyOrThrow(signedUpdate, publicKey)

        // Changing a single hash must break the signature, which shows that the runtime entry is
        // covered by it.
        val changed = signedClient.copy(runtime = signedClient.runtime.copy(sha256 = "ffff"))
        assertFailsWith<IllegalArgumentException> { Ed25519ManifestSignatureVerifier().verifyOrThrow(changed, publicKey) }
        assertFailsWith<IllegalArgumentException> {
            Ed25519LauncherUpdateSignatureVerifier().verifyOrThrow(signedUpdate.copy(version = "2.1"), publicKey)
        }
        // A whitespace-only public key counts as missing and is refused with this message.
        val blank = assertFailsWith<IllegalArgumentException> { Ed25519ManifestSignatureVerifier().verifyOrThrow(signedClient, " ") }
        assertEquals("manifestPublicKeyBase64 is required for signature verification.", blank.message)
    }

    @Test
    fun `a missing signing key and an unknown command exit with 2 and leave the file alone`() {
        val client = dir.resolve("manifest.json").apply { writeText(clientManifest) }

        // Runs with no signingKey and with the variable removed from the environment.
        val (noKey, message) = signer("sign-client", client.toString())
        assertEquals(2, noKey)
        assertEquals("TALSANIX_SIGNING_KEY is not set.", message.trim())
        // "sign" is not a known command, even when a key is given.
        assertEquals(2, signer("sign", client.toString(), signingKey = "any").first)
        // The file is byte-for-byte unchanged after both failed runs.
        assertEquals(clientManifest, Files.readString(client))
    }
}
