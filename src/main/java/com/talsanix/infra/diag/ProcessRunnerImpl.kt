package com.talsanix.infra.diag

import com.talsanix.core.launch.GameProcessRunner
import com.talsanix.core.launch.LaunchPlan

import java.io.File

/**
 * Spawns the game process. stdout+stderr are merged (redirectErrorStream). Two capture modes,
 * chosen by [LaunchPlan.outputFile]:
 *  - null: merged stdout+stderr are read to end-of-stream on a daemon thread,
 *    lines forwarded via [onOutputLine]; the thread ends only when the game's pipe closes.
 *  - set: merged output goes straight to that file and no reader thread is started.
 *    The directory is created if missing.
 */
class ProcessRunnerImpl : GameProcessRunner {
    /**
     * The process inherits the launcher's environment; entries in plan.environment are added on
     * top and replace inherited values with the same key.
     */
    override fun start(plan: LaunchPlan, onOutputLine: (String) -> Unit): Process {
        val builder =
            ProcessBuilder(listOf(plan.executable) + plan.arguments)
                .directory(File(plan.workingDirectory))
                .redirectErrorStream(true)
        builder.environment().putAll(plan.environment)

        val outFile = plan.outputFile
        if (outFile != null) {
            val target = File(outFile)
            // A relative outputFile resolves against the launcher's current directory, not
            // plan.workingDirectory; a bare file name has no parent, so nothing is created.
            target.parentFile?.mkdirs()
            // appendTo, not to: output of a repeated run into the same file accumulates
            // rather than clobbering an earlier attempt.
            return builder.redirectOutput(ProcessBuilder.Redirect.appendTo(target)).start()
        }

        val process = builder.start()
        // The pipe must be drained continuously, or the game can block once the OS pipe buffer
        // fills. As a daemon, this thread never keeps the JVM alive after exit.
        Thread {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach(onOutputLine)
            }
        }.apply {
            isDaemon = true
            name = "game-log-reader"
        }.start()
        return process
    }
}
