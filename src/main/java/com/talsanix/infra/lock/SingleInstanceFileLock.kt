/*
 * Takes an exclusive, non-blocking lock on a file so only one process proceeds; tryLock yields
 * null when another process holds it. Construct, check acquired, and always close, since the
 * channel stays open either way.
 */
package com.talsanix.infra.lock

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class SingleInstanceFileLock(lockFilePath: Path) : AutoCloseable {
    private val channel: FileChannel
    private val lock: FileLock?

    init {
        Files.createDirectories(lockFilePath.parent)
        channel = FileChannel.open(
            lockFilePath,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        lock = channel.tryLock()
    }

    fun acquired(): Boolean = lock != null && lock.isValid

    override fun close() {
        lock?.release()
        channel.close()
    }
}
