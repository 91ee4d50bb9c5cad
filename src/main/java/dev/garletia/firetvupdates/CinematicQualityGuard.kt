/*
 * Counts consecutive slow frames: three of 45 ms or more switch detail from FULL to LITE, then two
 * of 85 ms or more set aborted for good. Negative durations are ignored.
 */
package dev.garletia.firetvupdates

internal class CinematicQualityGuard {
    private var slow = 0
    var detail = CinematicDetail.FULL
        private set
    var aborted = false
        private set

    fun record(milliseconds: Long) {
        if (milliseconds < 0L || aborted) return
        val limit = if (detail == CinematicDetail.FULL) 45L else 85L
        slow = if (milliseconds >= limit) slow + 1 else 0
        if (detail == CinematicDetail.FULL && slow >= 3) {
            detail = CinematicDetail.LITE
            slow = 0
        } else if (detail == CinematicDetail.LITE && slow >= 2) {
            aborted = true
        }
    }
}
