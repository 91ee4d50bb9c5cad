/*
 * Turns periodic playback observations into a fault when buffering lasts 25 s or the position
 * stays frozen for 15 s, timed by the injected clock. Each inspect call updates the remembered
 * start times, so it must be called repeatedly, and any observation that is not intended or is
 * suppressed clears all state. No fault is reported before quietUntil.
 */
package dev.garletia.firetvupdates

class PlaybackWatchdog(private val now: () -> Long) {
    private var bufferSince: Long? = null
    private var progressSince: Long? = null
    private var lastPosition: Long? = null

    fun reset() {
        bufferSince = null
        progressSince = null
        lastPosition = null
    }

    fun inspect(observation: PlaybackObservation, quietUntil: Long = 0L): StreamFault? {
        val instant = now()
        if (!observation.intended || observation.suppressed) {
            reset()
            return null
        }
        if (observation.buffering) {
            progressSince = null
            lastPosition = null
            // The first buffering observation records the start time, and later ones keep it, so
            // the 25 s count runs across calls.
            val start = bufferSince ?: instant.also { bufferSince = it }
            return if (instant >= quietUntil && instant - start >= 25000L) StreamFault.BUFFER_WAIT else null
        }
        bufferSince = null
        if (!observation.ready) {
            progressSince = null
            lastPosition = null
            return null
        }
        val previous = lastPosition
        if (previous == null || observation.positionMs != previous) {
            lastPosition = observation.positionMs
            progressSince = instant
            return null
        }
        // Position has not moved since the last inspection.
        val start = progressSince ?: instant
        if (instant < quietUntil || instant - start < 15000L) return null
        // A position frozen with at least 2000 ms buffered is reported as STALLED, and with less
        // it is reported as BUFFER_WAIT.
        return if (observation.bufferedMs >= 2000L) StreamFault.STALLED else StreamFault.BUFFER_WAIT
    }
}
