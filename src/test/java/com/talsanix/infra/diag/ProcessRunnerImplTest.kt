/*
 * Runs a small sh script through ProcessRunnerImpl. It checks that stdout and stderr lines reach
 * the callback, and that the plan's environment and output file are applied.
 */
package com.talsanix.infra.diag

import com.talsanix.core.launch.LaunchPlan
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProcessRunnerImplTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The escaped dollar keeps Kotlin from interpolating, so sh expands GAME_GREETING from the
     * plan's environment.
     */
    private fun plan(outputFile: String? = null) = LaunchPlan(
        executable = "sh",
        arguments = listOf("-c", "echo out; echo err >&2; echo \"\$GAME_GREETING\""),
        workingDirectory = dir.toString(),
        environment = mapOf("GAME_GREETING" to "hello"),
        outputFile = outputFile,
    )

    @Test
    fun `each output line, stdout and stderr, reaches onOutputLine with the plan's environment`() {
        val lines = CopyOnWriteArrayList<String>()
        // Lines may arrive on another thread after the process ends, so the latch waits for all
        // three.
        val read = CountDownLatch(3)

        val process = ProcessRunnerImpl().start(plan()) { lines += it; read.countDown() }

        assertEquals(0, process.waitFor())
        assertTrue(read.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("out", "err", "hello"), lines)
    }

    @Test
    fun `with an output file the output of each run is appended to it in a new folder`() {
        val log = dir.resolve("logs/game.log")

        repeat(2) { assertEquals(0, ProcessRunnerImpl().start(plan(log.toString())) {}.waitFor()) }

        // The second run appends rather than truncating, giving two copies of the three lines.
        assertEquals("out\nerr\nhello\n".repeat(2), log.readText())
    }
}
