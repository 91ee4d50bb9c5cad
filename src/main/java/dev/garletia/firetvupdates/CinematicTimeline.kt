/*
 * Turns elapsed milliseconds into a CinematicFrame of eased values. Each value eases over its own
 * window, the windows overlap, and the phase comes from fixed thresholds. Elapsed is clamped to
 * DURATION_MS, so every value stops changing from 4600 ms on.
 */
package dev.garletia.firetvupdates

import kotlin.math.PI
import kotlin.math.sin

internal object CinematicTimeline {
    const val DURATION_MS = 4_600L
    const val HARD_LIMIT_MS = 5_000L
    const val REDUCED_MS = 250L
    const val FRAME_MS = 34L
    const val STATIC_FRAME_MS = 4_000L
    const val FRAGMENTS = 96
    const val DUST = 40

    fun smooth(value: Float): Float {
        val v = value.coerceIn(0f, 1f)
        // Smoothstep: an input of 0.25 gives 0.15625 and 0.5 gives 0.5.
        return (v * v * (3f - 2f * v)).coerceIn(0f, 1f)
    }

    fun frame(elapsed: Long): CinematicFrame {
        val ms = elapsed.coerceIn(0L, DURATION_MS).toFloat()
        // For example, at(450, 2_150) at 1300 ms is smooth(850/1700) = 0.5.
        fun at(start: Int, end: Int) = smooth((ms - start) / (end - start))
        val phase = when {
            ms >= 4_600f -> CinematicPhase.FINISHED
            ms >= 4_150f -> CinematicPhase.TRANSITION
            ms >= 3_700f -> CinematicPhase.BRAND
            ms >= 2_550f -> CinematicPhase.REVEAL
            ms >= 450f -> CinematicPhase.FORMING
            ms >= 100f -> CinematicPhase.PARTICLES
            else -> CinematicPhase.DARK
        }
        val assembly = at(450, 2_150)
        val logo = at(1_350, 2_100)
        // Fades in over 100–600 ms and fades out over 2200–3050 ms.
        val fragments = at(100, 600) * (1f - at(2_200, 3_050))
        val dust = at(120, 770) * (1f - at(3_600, 4_100) * 0.5f)
        val sweep = at(2_550, 3_700)
        // A half sine over 2400–3900 ms, with a peak of 1 at 3150 ms.
        val sweepPower = sin(((ms - 2_400f) / 1_500f).coerceIn(0f, 1f) * PI.toFloat()).coerceAtLeast(0f)
        val reveal = at(2_850, 3_700)
        val name = at(2_650, 3_350)
        val opacity = 1f - at(4_150, 4_600)
        // Grows from 0.91 to 1 over the first 2700 ms.
        val scale = 0.91f + at(0, 2_700) * 0.09f
        val tilt = 1f - at(1_300, 2_800)
        val volume = at(0, 800) * (0.82f + 0.08f * sin(ms * 0.0011f))
        return CinematicFrame(phase, assembly, logo, fragments, dust, sweep, sweepPower, reveal, name, opacity, scale, tilt, volume)
    }
}
