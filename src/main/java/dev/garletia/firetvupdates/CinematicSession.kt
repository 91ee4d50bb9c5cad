/*
 * Measures time from a clock read at construction and reports completion after the full or reduced
 * duration, or once finish has run; finish returns true only the first time.
 */
package dev.garletia.firetvupdates

internal class CinematicSession(
    private val now: () -> Long,
    val reduced: Boolean = false,
) {
    private val start = now()
    private var ended = false

    fun elapsed(): Long = (now() - start).coerceAtLeast(0L)

    fun complete(): Boolean =
        ended || elapsed() >= if (reduced) CinematicTimeline.REDUCED_MS else CinematicTimeline.DURATION_MS

    fun finish(): Boolean {
        if (ended) return false
        ended = true
        return true
    }
}
