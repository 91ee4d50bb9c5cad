package dev.garletia.firetvupdates

/**
 * One reading of the player, taken by PlaybackActivity's tick for PlaybackWatchdog.
 */
data class PlaybackObservation(
    val intended: Boolean,
    val suppressed: Boolean,
    val buffering: Boolean,
    val ready: Boolean,
    val positionMs: Long,
    val bufferedMs: Long
)
