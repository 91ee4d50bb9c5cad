/*
 * A lock-free counter caps concurrent requests at limit, which must be 1 to 8 and defaults to 4.
 * acquire returns false instead of waiting when the gate is full, and each successful acquire
 * needs exactly one release.
 */
package dev.garletia.firetvupdates

import java.util.concurrent.atomic.AtomicInteger

internal class MediaRequestGate(private val limit: Int = 4) {
    private val active = AtomicInteger()

    init {
        require(limit in 1..8)
    }

    fun acquire(): Boolean {
        while (true) {
            val current = active.get()
            if (current >= limit) return false
            if (active.compareAndSet(current, current + 1)) return true
        }
    }

    fun release() {
        while (true) {
            val current = active.get()
            // Releasing more times than acquired throws.
            check(current > 0)
            if (active.compareAndSet(current, current - 1)) return
        }
    }

    fun count(): Int = active.get()
}
