/*
 * Checks SingleInstanceFileLock across two processes. A child JVM takes the lock first, so this
 * test's lock fails while the child holds it and succeeds once the child has exited.
 */
package com.talsanix.infra.lock

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SingleInstanceFileLockTest {
    @TempDir
    lateinit var dir: Path

    /** A second process: holds the lock, says whether it got it, and keeps it until its input closes. */
    object Holder {
        @JvmStatic
        fun main(args: Array<String>) {
            SingleInstanceFileLock(Path.of(args[0])).use { lock ->
                println(lock.acquired())
                // This blocks until the parent closes stdin, which keeps the lock held until then.
                readLine()
            }
        }
    }

    @Test
    fun `the first holder gets the lock and others don't until it lets go`() {
        val lockFile = dir.resolve("launcher/launcher.lock")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val holder = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Holder::class.java.name, lockFile.toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()

        // Reading the first line also waits until the child holds the lock, so the next check
        // cannot race it.
        assertEquals("true", holder.inputReader().readLine())
        SingleInstanceFileLock(lockFile).use { assertFalse(it.acquired()) }
        holder.outputStream.close()
        assertEquals(0, holder.waitFor())
        SingleInstanceFileLock(lockFile).use { assertTrue(it.acquired()) }
    }
}
