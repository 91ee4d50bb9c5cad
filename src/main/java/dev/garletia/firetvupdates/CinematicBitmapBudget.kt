/*
 * Tracks decoded bitmap bytes against a 6 MiB cap, allowing sides of 1–1024 at 4 bytes per pixel.
 */
package dev.garletia.firetvupdates

class CinematicBitmapBudget(private val maximum: Long = 6L * 1024L * 1024L) {
    private var used = 0L
    fun permits(width: Int, height: Int): Boolean =
        width in 1..1024 && height in 1..1024 &&
            width.toLong() * height * 4L <= maximum - used

    fun commit(width: Int, height: Int, actual: Long): Boolean {
        // Actual bytes must be at least width×height×4 and fit the remainder; 720×650 needs at
        // least 1,872,000.
        if (!permits(width, height) ||
            actual !in (width.toLong() * height * 4L)..(maximum - used)
        ) return false
        used += actual
        return true
    }

    fun bytes(): Long = used
}
