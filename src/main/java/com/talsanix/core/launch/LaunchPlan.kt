/*
 * Describes one game process: its executable, arguments, working folder, extra environment and
 * optional output file.
 */
package com.talsanix.core.launch

data class LaunchPlan(
    val executable: String,
    val arguments: List<String>,
    val workingDirectory: String,
    val environment: Map<String, String> = emptyMap(),
    val outputFile: String? = null,
)
