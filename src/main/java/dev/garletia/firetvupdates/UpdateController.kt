/*
 * Runs update checks, downloads and install preparation one at a time on a single background
 * thread, reporting each stage as an UpdateSnapshot. Every change goes through publish, which
 * stores the snapshot and calls changed until close. An exception thrown by a job becomes an ERROR
 * snapshot that keeps the current release.
 */
package dev.garletia.firetvupdates

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException

class UpdateController(
    private val engine: UpdateEngine,
    private val monotonic: () -> Long = System::nanoTime,
    private val changed: (UpdateSnapshot) -> Unit
) : Closeable {
    @Volatile
    var snapshot = UpdateSnapshot()
        private set

    @Volatile
    private var closed = false
    private var lastAutoAttempt: Long? = null
    private val executor = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)

    private fun publish(value: UpdateSnapshot) {
        snapshot = value
        if (!closed) changed(value)
    }

    /**
     * Order matters. SSLException is an IOException and would otherwise read as NETWORK, and any
     * other exception becomes STORAGE.
     */
    private fun failure(error: Exception): UpdateError = when (error) {
        is UpdateFailure -> error.reason
        is SSLException -> UpdateError.TLS
        is IOException -> UpdateError.NETWORK
        else -> UpdateError.STORAGE
    }

    private fun job(after: () -> Unit = {}, action: () -> Unit) {
        // A request made while another job runs is dropped, not queued.
        if (closed || !busy.compareAndSet(false, true)) return
        executor.execute {
            val ok = try {
                action()
                true
            } catch (error: Exception) {
                publish(UpdateSnapshot(UpdatePhase.ERROR, release = snapshot.release, error = failure(error)))
                false
            } finally {
                busy.set(false)
            }
            // busy is already clear here. after runs only on success, and if it throws, the
            // snapshot becomes an INSTALLER error.
            if (ok && !closed) try {
                after()
            } catch (_: Exception) {
                installerFailed()
            }
        }
    }

    @Synchronized
    fun start() {
        if (closed || busy.get()) return
        val current = monotonic()
        // Automatic checks are throttled to one every 300 seconds
        lastAutoAttempt?.let {
            val elapsed = current - it
            // With the nanoTime clock, a start 120 seconds after the last one returns early. A
            // negative elapsed value lets the check run.
            if (elapsed in 0 until 300_000_000_000L) return
        }
        lastAutoAttempt = current
        job { refresh() }
    }

    private fun refresh() {
        publish(UpdateSnapshot(UpdatePhase.CHECKING))
        engine.interrupted()
        val available = engine.check()
        val ready = engine.ready()
        // A download that is already ready turns AVAILABLE into READY only when it matches the
        // release just found.
        val next = if (ready != null && available.phase == UpdatePhase.AVAILABLE && ready.first == available.release)
            UpdateSnapshot(UpdatePhase.READY, ready.first, ready.first.sizeBytes) else available
        publish(next)
    }

    fun check() = job { refresh() }

    fun download(onVerified: () -> Unit = {}) {
        val release = snapshot.release ?: return
        // Starts only from AVAILABLE with a release. onVerified runs after the READY snapshot.
        if (snapshot.phase != UpdatePhase.AVAILABLE) return
        job(onVerified) {
            publish(UpdateSnapshot(UpdatePhase.DOWNLOADING, release))
            var last = 0L
            engine.download(release) { done ->
                val tick = System.nanoTime()
                // Progress is published at most every 200 ms, plus the first and last byte counts
                if (done == 0L || done == release.sizeBytes || tick - last >= 200_000_000L) {
                    last = tick
                    publish(
                        UpdateSnapshot(
                            if (done == release.sizeBytes) UpdatePhase.VERIFYING else UpdatePhase.DOWNLOADING,
                            release,
                            done
                        )
                    )
                }
            }
            publish(UpdateSnapshot(UpdatePhase.READY, release, release.sizeBytes))
        }
    }

    fun prepareInstall(onReady: () -> Unit) {
        if (snapshot.phase != UpdatePhase.READY) return
        job {
            val release = snapshot.release
            publish(UpdateSnapshot(UpdatePhase.VERIFYING, release, release?.sizeBytes ?: 0L))
            // If the engine has no ready file, the job fails with INVALID_APK and the snapshot
            // turns to ERROR.
            val ready = engine.ready() ?: throw UpdateFailure(UpdateError.INVALID_APK)
            publish(UpdateSnapshot(UpdatePhase.READY, ready.first, ready.first.sizeBytes))
            if (!closed) onReady()
        }
    }

    fun cancel() = engine.cancel()

    fun installerFailed() = publish(UpdateSnapshot(UpdatePhase.ERROR, snapshot.release, error = UpdateError.INSTALLER))

    /**
     * Stops notifications, calls engine.cancel and interrupts the worker. Jobs requested
     * afterwards are ignored.
     */
    override fun close() {
        closed = true
        engine.cancel()
        executor.shutdownNow()
    }
}
