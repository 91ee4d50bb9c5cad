/*
 * Reports a stall only when all four flags allow it, the last frame is at least 20,000 ms old and
 * now has reached quietUntil.
 */
package dev.garletia.firetvupdates

internal object FrameHealth {
    fun stalled(
        hasVideo: Boolean,
        intended: Boolean,
        suppressed: Boolean,
        ready: Boolean,
        frameAgeMs: Long,
        now: Long,
        quietUntil: Long
    ): Boolean = hasVideo && intended && !suppressed && ready &&
        frameAgeMs >= 20_000 && now >= quietUntil
}
