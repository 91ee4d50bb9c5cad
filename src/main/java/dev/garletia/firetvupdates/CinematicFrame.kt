/*
 * Values for one animation frame, returned by CinematicTimeline.frame and read by CinematicArt as
 * alphas, sweep position, scale and tilt.
 */
package dev.garletia.firetvupdates

internal data class CinematicFrame(
    val phase: CinematicPhase,
    val assembly: Float,
    val logo: Float,
    val fragments: Float,
    val dust: Float,
    val sweep: Float,
    val sweepPower: Float,
    val reveal: Float,
    val name: Float,
    val opacity: Float,
    val scale: Float,
    val tilt: Float,
    val volume: Float
)
