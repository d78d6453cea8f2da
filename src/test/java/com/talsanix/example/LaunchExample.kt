/*
 * Runs the launcher's path from a signed client manifest to a running game. It takes a
 * single-instance lock in the launcher root, loads settings, fetches and verifies the manifest,
 * and ensures the runtime. It then installs the client into the default profile, starts java with
 * the recorded components on the class path, and exits with the game's code.
 */
package com.talsanix.example

import com.talsanix.core.launch.LaunchPlan
import com.talsanix.core.model.LauncherSettings
import com.talsanix.infra.diag.ProcessRunnerImpl
import com.talsanix.infra.download.HybridDownloader
import com.talsanix.infra.download.OkHttpDownloader
import com.talsanix.infra.install.FileInstaller
import com.talsanix.infra.lock.SingleInstanceFileLock
import com.talsanix.infra.runtime.ManagedRuntimeServiceImpl
import com.talsanix.infra.storage.JsonInstallationRepository
import com.talsanix.infra.storage.JsonSettingsRepository
import com.talsanix.infra.update.Ed25519ManifestSignatureVerifier
import com.talsanix.infra.update.HttpManifestSource
import java.io.File
import java.nio.file.Path
import kotlin.system.exitProcess
import okhttp3.OkHttpClient

/**
 * The launcher's part from manifest to running game, with the module's own classes:
 * `LaunchExample <launcher root> <manifest URL> <main class>`.
 */
fun main(args: Array<String>) {
    require(args.size == 3) { "Usage: LaunchExample <launcher root> <manifest URL> <main class>" }
    val (root, manifestUrl, mainClass) = Triple(Path.of(args[0]), args[1], args[2])
    // The lock file lives in the launcher root, so only one launcher runs per root; everything
    // below runs while the lock is held.
    SingleInstanceFileLock(root.resolve("launcher.lock")).use { lock ->
        if (!lock.acquired()) {
            System.err.println("Another launcher is running in $root.")
            exitProcess(1)
        }
        // orEmpty turns an unset variable into an empty string; this key is the default passed to
        // the settings load.
        val defaults = LauncherSettings(manifestPublicKeyBase64 = System.getenv("TALSANIX_MANIFEST_PUBLIC_KEY").orEmpty())
        val settings = JsonSettingsRepository(root.resolve("settings.json")).load(defaults)

        // One client serves both the manifest source and the downloader.
        val client = OkHttpClient()
        val source = HttpManifestSource(client)
        val fetched = source.fetchManifest(manifestUrl)
        // The signature covers the URLs as published, so it is checked before they are resolved.
        Ed25519ManifestSignatureVerifier().verifyOrThrow(fetched, settings.manifestPublicKeyBase64)
        val manifest = source.resolveReferences(fetched, manifestUrl)

        // HybridDownloader lets manifest URLs be local paths or file URIs as well as http URLs.
        val downloader = HybridDownloader(OkHttpDownloader(client))
        val runtime = ManagedRuntimeServiceImpl(downloader).ensureRuntime(manifest, root)
        val installations = JsonInstallationRepository(root.resolve("installation.json"))
        val profile = root.resolve("profiles/default")
        FileInstaller(downloader, installations).installClient(manifest, profile)

        // Every component recorded in installation.json goes on the class path, including entries
        // kept from earlier installs, joined with the platform's path separator.
        val classPath = installations.load().components.joinToString(File.pathSeparator) { it.path }
        // runtime.path is the runtime's java executable. The game runs in the profile folder, and
        // each output line is printed to stdout.
        val game = ProcessRunnerImpl().start(LaunchPlan(runtime.path, listOf("-cp", classPath, mainClass), profile.toString()), ::println)
        val exitCode = game.waitFor()
        // The runner's reader thread may still hold the game's last lines.
        Thread.getAllStackTraces().keys.filter { it.name == "game-log-reader" }.forEach(Thread::join)
        exitProcess(exitCode)
    }
}
