package com.talsanix.infra.runtime

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.runtime.RuntimeDetector

/** Picks the right [RuntimeDetector] for the host platform. */
object RuntimeDetectors {
    /**
     * Every host that is not Windows, Linux included, gets the Mac detector.
     */
    fun forCurrent(): RuntimeDetector =
        if (HostPlatform.current.isWindows) WindowsRuntimeDetector() else MacRuntimeDetector()
}
