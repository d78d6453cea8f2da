/*
 * Ensures the runtime a manifest names exists under the launcher root, and returns it.
 */
package com.talsanix.core.runtime

import com.talsanix.core.model.RuntimeInstallation
import com.talsanix.core.update.ClientBuildManifest
import java.nio.file.Path

interface ManagedRuntimeService {
    fun ensureRuntime(manifest: ClientBuildManifest, launcherRoot: Path): RuntimeInstallation
}
