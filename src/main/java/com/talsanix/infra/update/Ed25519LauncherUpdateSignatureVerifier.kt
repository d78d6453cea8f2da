/*
 * Checks a launcher update manifest's Ed25519 signature against a Base64 public key, returning
 * normally on success and throwing otherwise. It rebuilds the signed bytes with CanonicalPayloads,
 * the same encoding ManifestSigner signs.
 */
package com.talsanix.infra.update

import com.talsanix.core.update.LauncherUpdateManifest
import com.talsanix.core.update.LauncherUpdateSignatureVerifier
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class Ed25519LauncherUpdateSignatureVerifier : LauncherUpdateSignatureVerifier {
    override fun verifyOrThrow(manifest: LauncherUpdateManifest, publicKeyBase64: String) {
        require(publicKeyBase64.isNotBlank()) { "launcherUpdatePublicKeyBase64 is required for launcher update verification." }
        val message = CanonicalPayloads.of(manifest)

        // Malformed Base64 in the key or the signature makes the decoder throw
        // IllegalArgumentException.
        val keyBytes = Base64.getDecoder().decode(publicKeyBase64)
        val signatureBytes = Base64.getDecoder().decode(manifest.signature)

        val keyFactory = KeyFactory.getInstance("Ed25519")
        // The key must be X.509-encoded, the form keygen prints; anything else throws
        // InvalidKeySpecException.
        val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))

        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(publicKey)
        sig.update(message)

        // A mismatch becomes an IllegalArgumentException through require.
        require(sig.verify(signatureBytes)) { "Launcher update signature verification failed." }
    }
}
