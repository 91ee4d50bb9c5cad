/*
 * Builds fixed per-particle start points, depths, targets and radii once, then gives each
 * particle's projected position for a frame. Indices below FRAGMENTS are fragments: they move from
 * start to target by frame.assembly and lose depth as they go. The rest are dust: they stay near
 * their start, drift with elapsed time and keep their full depth.
 */
package dev.garletia.firetvupdates

import kotlin.math.cos
import kotlin.math.sin

internal class CinematicParticles {
    val count = CinematicTimeline.FRAGMENTS + CinematicTimeline.DUST
    val startX = FloatArray(count)
    val startY = FloatArray(count)
    val depth = FloatArray(count)
    val targetX = FloatArray(count)
    val targetY = FloatArray(count)
    val radius = FloatArray(count)

    init {
        repeat(count) { index ->
            // Golden angle spreads the starting points evenly around the centre.
            val angle = index * 2.399963229728653
            val fragment = index < CinematicTimeline.FRAGMENTS
            // Fragment starts spread over about 1.5–2.46 horizontally and 1.2–2.15 vertically,
            // while dust sits on a fixed 0.76 by 0.65 ellipse.
            val far = if (fragment) 1.5f + ((index * 17) % 23) / 23f else 0.76f
            val side = if (fragment) 1.2f + ((index * 11) % 19) / 19f else 0.65f
            startX[index] = cos(angle).toFloat() * far
            startY[index] = sin(angle).toFloat() * side
            val depthFraction = ((index * 47) % 97) / 97f
            // Depth runs from 0.2 up to about 1.78.
            depth[index] = 0.2f + depthFraction * 1.6f
            // 29 is odd, so indices 0 to 127 each pick a distinct target pair, and indices 128 and
            // up repeat earlier pairs; TARGETS is read up to entry 255.
            val target = (index * 29) % 128
            // Subtracting 0.5 centres the targets on zero, the same space as the start points.
            targetX[index] = ((48 + (OpeningGeometry.TARGETS[target * 2] * 1200 - 130) / 315 * 616) / 720f) - 0.5f
            targetY[index] = ((44 + (OpeningGeometry.TARGETS[target * 2 + 1] * 400 - 70) / 270 * 528) / 650f) - 0.5f
            radius[index] = if (fragment) 1.4f + ((index * 19) % 13) / 13f * 2.7f else 1.1f + (index % 5) * 0.8f
        }
    }

    /**
     * Gives 1 at z=0 and about 0.676 at z=1, and negative z is clamped, so the factor never
     * exceeds 1.
     */
    fun perspective(z: Float): Float = 1f / (1f + z.coerceAtLeast(0f) * 0.48f)

    fun z(index: Int, frame: CinematicFrame): Float =
        depth[index] * if (index < CinematicTimeline.FRAGMENTS) 1f - frame.assembly else 1f

    fun x(index: Int, frame: CinematicFrame, elapsed: Long): Float {
        val assembly = if (index < CinematicTimeline.FRAGMENTS) frame.assembly else 0f
        val drift = if (index >= CinematicTimeline.FRAGMENTS) {
            // Clamping freezes the drift after HARD_LIMIT_MS, and adding index offsets each
            // particle's phase.
            val time = elapsed.coerceIn(0L, CinematicTimeline.HARD_LIMIT_MS)
            sin(time * 0.00035f + index).toFloat() * 0.06f
        } else {
            0f
        }
        return (startX[index] + (targetX[index] - startX[index]) * assembly + drift) * perspective(z(index, frame))
    }

    fun y(index: Int, frame: CinematicFrame, elapsed: Long): Float {
        val assembly = if (index < CinematicTimeline.FRAGMENTS) frame.assembly else 0f
        val drift = if (index >= CinematicTimeline.FRAGMENTS) {
            val time = elapsed.coerceIn(0L, CinematicTimeline.HARD_LIMIT_MS)
            cos(time * 0.00027f + index).toFloat() * 0.04f
        } else {
            0f
        }
        return (startY[index] + (targetY[index] - startY[index]) * assembly + drift) * perspective(z(index, frame))
    }
}
