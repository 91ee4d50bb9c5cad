/*
 * Keeps the latest StabilitySnapshot as JSON in no-backup storage, written on a single background
 * thread through AtomicFile, so a reader sees either the old file or the new one. save encodes on
 * the caller's thread and queues the write, and close blocks further saves while a queued write
 * still finishes.
 */
package dev.garletia.firetvupdates

import android.content.Context
import android.util.AtomicFile
import dev.garletia.sandbox.device.SafeJson
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class LocalStabilityStore(context: Context) : AutoCloseable {
    private val directory = File(context.applicationContext.noBackupFilesDir, "gp-stability")
    /**
     * One worker with a one-slot queue that discards the oldest task, so under bursts a waiting
     * older snapshot is replaced by the newer one.
     */
    private val executor = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1),
        { runnable -> Thread(runnable, "gp-local-metrics") },
        ThreadPoolExecutor.DiscardOldestPolicy()
    )
    private var closed = false

    @Volatile var writeFailed = false
        private set

    @Synchronized
    fun save(snapshot: StabilitySnapshot) {
        if (closed) return
        val bytes = SafeJson.encode(snapshot.values()).toByteArray(Charsets.UTF_8)
        // A snapshot over 8192 bytes is skipped and flagged as a failed write.
        if (bytes.size > 8192) {
            writeFailed = true
            return
        }
        executor.execute {
            val atomic = AtomicFile(File(directory, "last-session.json"))
            var stream: FileOutputStream? = null
            try {
                check(directory.isDirectory || directory.mkdirs())
                stream = atomic.startWrite()
                stream.write(bytes)
                atomic.finishWrite(stream)
                writeFailed = false
            } catch (_: Exception) {
                writeFailed = true
                stream?.let { failed -> runCatching { atomic.failWrite(failed) } }
            }
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        executor.shutdown()
    }
}
