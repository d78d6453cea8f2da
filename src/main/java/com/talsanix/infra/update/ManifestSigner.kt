package com.talsanix.infra.update

import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.LauncherUpdateManifest
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

object ManifestSigner {

    data class KeyPairBase64(
        val privateKey: String,
        val publicKey: String
    )

    /**
     * The private key is PKCS#8 and the public key is X.509, both Base64-encoded. These are
     * exactly the formats that privateKey() and the verifiers decode.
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
     * Signs only the unsigned payload, so any signature already on the manifest is overwritten and
     * does not affect the result.
     */
    fun sign(manifest: ClientBuildManifest, privateKeyBase64: String): ClientBuildManifest {
        return manifest.copy(signature = signBytes(CanonicalPayloads.of(manifest), privateKeyBase64))
    }

    fun sign(manifest: LauncherUpdateManifest, privateKeyBase64: String): LauncherUpdateManifest {
        return manifest.copy(signature = signBytes(CanonicalPayloads.of(manifest), privateKeyBase64))
    }

    private fun signBytes(payload: ByteArray, privateKeyBase64: String): String {
        val sig = Signature.getInstance("Ed25519")
        sig.initSign(privateKey(privateKeyBase64))
        sig.update(payload)
        // An Ed25519 signature is 64 bytes, which encodes to 88 Base64 characters.
        return Base64.getEncoder().encodeToString(sig.sign())
    }

    private fun privateKey(base64: String): PrivateKey {
        // Trimming tolerates a trailing newline from a key file.
        val bytes = Base64.getDecoder().decode(base64.trim())
        return KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(bytes))
    }
}
