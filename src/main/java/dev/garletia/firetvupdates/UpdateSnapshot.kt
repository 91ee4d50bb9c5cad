/*
 * Immutable update state whose percent compares received bytes against the release size.
 */
package dev.garletia.firetvupdates

data class UpdateSnapshot(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: UpdateRelease? = null,
    val received: Long = 0,
    val error: UpdateError? = null,
) {
    val percent: Int
        get() {
            val total = release?.sizeBytes ?: 0L
            // An unknown or non-positive size reports 0.
            if (total <= 0L) return 0
            // 512 of 2048 bytes gives 25, and overshoot clamps to 100.
            return (received * 100L / total).coerceIn(0L, 100L).toInt()
        }
}
