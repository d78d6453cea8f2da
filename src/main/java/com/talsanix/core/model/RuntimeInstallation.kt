package com.talsanix.core.model

/** A Java runtime the launcher can start the game with; [path] is its java executable. */
data class RuntimeInstallation(
    val id: String,
    val path: String,
    val version: String,
    val vendor: String,
    val verified: Boolean = false,
    val is64Bit: Boolean = true,
    val source: RuntimeSource,
)

enum class RuntimeSource {
    JAVA_HOME,
    SYSTEM,
    REGISTRY,
    MANAGED,
}
