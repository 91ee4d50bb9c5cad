/*
 * Rations retries for transient failures to at most 12 in total and 4 per burst, with each burst
 * confined to 90 s from its first retry. Each reservation doubles the backoff and sets a quiet
 * deadline that quietUntil() returns. Progress reported steadily for 60 s resets the burst,
 * issue() restarts that stability timer, and close() refuses all later retries.
 */
package dev.garletia.firetvupdates

class RecoveryBudget(private val now: () -> Long) {
    private var total = 0
    private var burst = 0
    private var burstStart: Long? = null
    private var stableSince: Long? = null
    private var quiet = 0L
    private var closed = false

    @Synchronized
    fun reserve(failure: FailureInfo): RetryStep? {
        if (closed || !StabilityTuning.transient(failure.kind)) return null
        if (total >= 12 ||
            burst >= 4
        ) return null
        val instant = now()
        val start = burstStart ?: instant
        if (instant < start || instant - start >= 90000L) return null
        // Exponential backoff, at least as long as the server-requested delay.
        val backoff = 1000L shl burst
        val delay = maxOf(backoff, failure.retryAfterMs ?: 0L)
        val remaining = 90000L - (instant - start)
        if (delay > 30000L || delay > remaining) return null
        burstStart = start
        stableSince = null
        burst += 1
        total += 1
        quiet = instant + delay + 25000L
        return RetryStep(
            delayMs = delay,
            burst = burst,
            total = total,
        )
    }

    @Synchronized
    fun progress() {
        if (closed) return
        val instant = now()
        val stable = stableSince
        if (stable == null) {
            stableSince = instant
        } else if (instant - stable >= 60000L) {
            burst = 0
            burstStart = null
            stableSince = instant
        }
    }

    @Synchronized
    fun issue() {
        stableSince = null
    }

    @Synchronized
    fun quietUntil(): Long = quiet

    @Synchronized
    fun used(): Int = total

    @Synchronized
    fun close() {
        closed = true
    }
}
