package dev.garletia.firetvupdates

import kotlin.math.hypot

internal object OpeningGeometry {
    /**
     * 128 x,y pairs spaced evenly along the logo outline (CinematicGeometry.PATHS, in 720x650
     * bitmap units), written in the space CinematicParticles reads: x·1200 from 130 to 445 lands
     * on 48..664 of the bitmap, y·400 from 70 to 340 on 44..572.
     */
    val TARGETS: FloatArray = outline(128)

    private fun outline(count: Int): FloatArray {
        val segments = CinematicGeometry.PATHS.flatMap { poly ->
            val points = poly.size / 2
            (0 until points).map { i ->
                val j = (i + 1) % points
                floatArrayOf(poly[2 * i], poly[2 * i + 1], poly[2 * j], poly[2 * j + 1])
            }
        }
        val lengths = segments.map { hypot(it[2] - it[0], it[3] - it[1]) }
        val total = lengths.sum()
        val result = FloatArray(count * 2)
        var segment = 0
        var before = 0f
        for (k in 0 until count) {
            val distance = total * k / count
            while (segment < segments.lastIndex && before + lengths[segment] < distance) before += lengths[segment++]
            val s = segments[segment]
            val t = if (lengths[segment] > 0f) ((distance - before) / lengths[segment]).coerceIn(0f, 1f) else 0f
            val x = s[0] + (s[2] - s[0]) * t
            val y = s[1] + (s[3] - s[1]) * t
            result[2 * k] = (130f + (x - 48f) / 616f * 315f) / 1200f
            result[2 * k + 1] = (70f + (y - 44f) / 528f * 270f) / 400f
        }
        return result
    }
}
