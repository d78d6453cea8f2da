package com.talsanix.core.update

/** Each verifier throws when the manifest's signature does not match the public key. */
interface ManifestSignatureVerifier {
    fun verifyOrThrow(manifest: ClientBuildManifest, publicKeyBase64: String)
}

interface LauncherUpdateSignatureVerifier {
    fun verifyOrThrow(manifest: LauncherUpdateManifest, publicKeyBase64: String)
}
