/*
 * Simulates an offline pairing and plan flow as a state machine whose deadlines come from the
 * injected clock. Most transition methods first call refresh, which applies time-based expiry
 * lazily, and then check the state, throwing IllegalStateException on a move that is not allowed.
 * The error methods save the state in previous so that recover can restore it.
 */
package dev.garletia.sandbox.offlineqa

/** Fictitious offline state machine driven by an injectable clock. */
class OfflineScenario(private val clock: () -> Long = System::currentTimeMillis) {
    var state = OfflineState.WELCOME
        private set

    var planUntil: Long? = null
        private set

    private var expiresAt = 0L

    private var previous = OfflineState.WELCOME

    val code: String?
        get() = if (state == OfflineState.PAIRING) "DEMO-0008" else null

    fun refresh(): OfflineState {
        // The code expires once the clock reaches the deadline set by request, which is 300_000 ms
        // later.
        if (state == OfflineState.PAIRING && clock() >= expiresAt) state = OfflineState.CODE_EXPIRED
        if (state == OfflineState.ACTIVE && clock() >= (planUntil ?: 0L)) state = OfflineState.EXPIRED
        return state
    }

    fun request() {
        check(state in setOf(OfflineState.WELCOME, OfflineState.CODE_EXPIRED))
        expiresAt = clock() + 300_000
        state = OfflineState.PAIRING
    }

    fun approve() {
        check(refresh() == OfflineState.PAIRING)
        state = OfflineState.APPROVED
    }

    fun activate() {
        check(refresh() == OfflineState.APPROVED)
        // 2_592_000_000 ms is 30 days.
        planUntil = clock() + 2_592_000_000
        state = OfflineState.ACTIVE
    }

    fun expire() {
        check(refresh() == OfflineState.ACTIVE)
        planUntil = clock()
        state = OfflineState.EXPIRED
    }

    fun block() {
        check(refresh() in setOf(OfflineState.APPROVED, OfflineState.ACTIVE, OfflineState.EXPIRED))
        state = OfflineState.BLOCKED
    }

    fun revoke() {
        check(refresh() in setOf(OfflineState.APPROVED, OfflineState.ACTIVE, OfflineState.EXPIRED, OfflineState.BLOCKED))
        state = OfflineState.REVOKED
    }

    fun simulateError(tls: Boolean) {
        check(refresh() !in setOf(OfflineState.REVOKED, OfflineState.NETWORK_ERROR, OfflineState.TLS_ERROR))
        previous = state
        state = if (tls) OfflineState.TLS_ERROR else OfflineState.NETWORK_ERROR
    }

    fun recover() {
        check(state in setOf(OfflineState.NETWORK_ERROR, OfflineState.TLS_ERROR))
        state = previous
        // Deadlines that passed during the error now apply, so a PAIRING code that lapsed while in
        // NETWORK_ERROR comes back as CODE_EXPIRED.
        refresh()
    }

    fun reset() {
        state = OfflineState.WELCOME
        previous = state
        expiresAt = 0L
        planUntil = null
    }

    override fun toString(): String = "OfflineScenario(fictitious)"
}
