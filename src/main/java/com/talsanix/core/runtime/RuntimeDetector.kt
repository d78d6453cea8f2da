/*
 * Finds the Java runtimes already installed on the machine.
 */
package com.talsanix.core.runtime

import com.talsanix.core.model.RuntimeInstallation

interface RuntimeDetector {
    fun detectInstallations(): List<RuntimeInstallation>
}
