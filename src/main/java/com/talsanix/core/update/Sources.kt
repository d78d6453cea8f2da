package com.talsanix.core.update

interface ManifestSource {
    fun fetchManifest(url: String): ClientBuildManifest

    /** Makes the manifest's relative URLs absolute against [url], the manifest's own. */
    fun resolveReferences(manifest: ClientBuildManifest, url: String): ClientBuildManifest
}

interface LauncherUpdateSource {
    fun fetch(url: String): LauncherUpdateManifest
}
