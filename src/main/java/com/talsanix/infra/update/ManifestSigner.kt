/*
 * Creates Ed25519 key pairs and signs client build and launcher update manifests, with a
 * command-line main that drives both. Each sign call encodes the manifest through
 * CanonicalPayloads, signs those bytes with a PKCS#8 private key and returns a copy that holds the
 * Base64 signature. main reads the key from TALSANIX_SIGNING_KEY and rewrites the manifest file in
 * place. It exits with status 2 when the key is missing or the arguments are wrong.
 */
package com.talsanix.infra.update

import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.LauncherUpdateManifest
import com.talsanix.infra.storage.JsonCodec
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlin.system.exitProcess

object ManifestSigner {

    data class KeyPairBase64(
        val privateKey: String,
        val publicKey: String
    )

    /**
     * The private key is PKCS#8-encoded and the public key X.509-encoded, which are the forms
     * privateKey() and the verifiers parse.
     */
    fun generateKeyPair(): KeyPairBase64 {
        val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val encoder = Base64.getEncoder()
        return KeyPairBase64(
            privateKey = encoder.encodeToString(keyPair.private.encoded),
            publicKey = encoder.encodeToString(keyPair.public.encoded)
        )
    }

    /**
     * The input is not changed, and the returned copy carries the new signature. Because Ed25519
     * is deterministic, the same content and key always give the same signature.
     */
    fun sign(manifest: ClientBuildManifest, privateKeyBase64: String): ClientBuildManifest {
        return manifest.copy(signature = signBytes(CanonicalPayloads.of(manifest), privateKeyBase64))
    }

    fun sign(manifest: LauncherUpdateManifest, privateKeyBase64: String): LauncherUpdateManifest {
        return manifest.copy(signature = signBytes(CanonicalPayloads.of(manifest), privateKeyBase64))
    }

    /**
     * Returns the raw Ed25519 signature as standard Base64.
     */
    private fun signBytes(payload: ByteArray, privateKeyBase64: String): String {
        val sig = Signature.getInstance("Ed25519")
        sig.initSign(privateKey(privateKeyBase64))
        sig.update(payload)
        return Base64.getEncoder().encodeToString(sig.sign())
    }

    private fun privateKey(base64: String): PrivateKey {
        // trim removes whitespace such as a trailing newline from the environment value; bad
        // Base64 throws IllegalArgumentException.
        val bytes = Base64.getDecoder().decode(base64.trim())
        return KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(bytes))
    }
}

/** Command-line entry point: generates a signing key pair or signs a manifest file in place. */
fun main(args: Array<String>) {
    // The first argument is the command and the second is the manifest path.
    val cmd = args.getOrNull(0)
    if (cmd == "keygen") {
        val kp = ManifestSigner.generateKeyPair()
        println("PRIVATE (keep secret, store as TALSANIX_SIGNING_KEY): ${kp.privateKey}")
        println("PUBLIC  (embed as TALSANIX_MANIFEST_PUBLIC_KEY):     ${kp.publicKey}")
        return
    }
    val file = args.getOrNull(1)?.let { Path.of(it) }
    // A sign command without a path falls through to the usage message.
    if (cmd in setOf("sign-client", "sign-launcher") && file != null) {
        val key = System.getenv("TALSANIX_SIGNING_KEY")
        // A missing or blank key stops before the file is read, so key is non-null below.
        if (key.isNullOrBlank()) {
            System.err.println("TALSANIX_SIGNING_KEY is not set.")
            exitProcess(2)
        }
        // Strip a leading byte order mark before parsing
        val raw = Files.readString(file).removePrefix("\uFEFF")
        val signed = if (cmd == "sign-client") {
            val manifest = JsonCodec.json.decodeFromString(ClientBuildManifest.serializer(), raw)
            // The signed manifest is re-encoded with JsonCodec.json, so its formatting can differ
            // from the input file.
            JsonCodec.json.encodeToString(ClientBuildManifest.serializer(), ManifestSigner.sign(manifest, key))
        } else {
            val manifest = JsonCodec.json.decodeFromString(LauncherUpdateManifest.serializer(), raw)
            JsonCodec.json.encodeToString(LauncherUpdateManifest.serializer(), ManifestSigner.sign(manifest, key))
        }
        // Overwrites the original file and adds a trailing newline.
        Files.writeString(file, signed + "\n")
        println("Signed $file")
        return
    }
    // Reached for an unknown or missing command, or a sign command without a path.
    System.err.println("Usage: keygen | sign-client <manifest.json> | sign-launcher <update.json>")
    exitProcess(2)
}
