/*
 * Checks a client build manifest's Ed25519 signature against a Base64 public key, throwing on any
 * failure. It rebuilds the signed bytes with CanonicalPayloads, the same encoding ManifestSigner
 * uses when signing.
 */
package com.talsanix.infra.update

import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.ManifestSignatureVerifier
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class Ed25519ManifestSignatureVerifier : ManifestSignatureVerifier {
    override fun verifyOrThrow(manifest: ClientBuildManifest, publicKeyBase64: String) {
        require(publicKeyBase64.isNotBlank()) { "manifestPublicKeyBase64 is required for signature verification." }
        val message = CanonicalPayloads.of(manifest)

        // Invalid Base64 in either value throws IllegalArgumentException before any cryptography
        // runs.
        val keyBytes = Base64.getDecoder().decode(publicKeyBase64)
        val signatureBytes = Base64.getDecoder().decode(manifest.signature)

        val keyFactory = KeyFactory.getInstance("Ed25519")
        // Expects X.509-encoded key bytes, as printed by keygen.
        val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))

        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(publicKey)
        sig.update(message)

        // A signature that does not match the payload or key fails here.
        require(sig.verify(signatureBytes)) { "Client manifest signature verification failed." }
    }
}
