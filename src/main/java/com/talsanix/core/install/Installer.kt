/*
 * Installs the files a client build manifest lists under a profile folder.
 */
package com.talsanix.core.install

import com.talsanix.core.update.ClientBuildManifest
import java.nio.file.Path

interface Installer {
    fun installClient(manifest: ClientBuildManifest, profileRoot: Path)
}
