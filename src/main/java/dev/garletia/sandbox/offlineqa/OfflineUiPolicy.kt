/*
 * Maps a scenario state to the actions the UI shows, using the same state sets that
 * OfflineScenario's methods check. needsExpiryCheck tells when refresh is worth calling.
 */
package dev.garletia.sandbox.offlineqa

/** Derives the available UI actions from the scenario state. */
object OfflineUiPolicy {
    fun actions(state: OfflineState) = buildList {
        when (state) {
            OfflineState.WELCOME, OfflineState.CODE_EXPIRED -> add(OfflineUiAction.REQUEST)
            OfflineState.PAIRING -> add(OfflineUiAction.APPROVE)
            OfflineState.APPROVED -> add(OfflineUiAction.ACTIVATE)
            OfflineState.ACTIVE -> add(OfflineUiAction.EXPIRE)
            OfflineState.NETWORK_ERROR, OfflineState.TLS_ERROR -> add(OfflineUiAction.RECOVER)
            else -> Unit
        }
        if (state in setOf(OfflineState.APPROVED, OfflineState.ACTIVE, OfflineState.EXPIRED)) add(OfflineUiAction.BLOCK)
        if (state in setOf(OfflineState.APPROVED, OfflineState.ACTIVE, OfflineState.EXPIRED, OfflineState.BLOCKED)) add(OfflineUiAction.REVOKE)
        if (state !in setOf(OfflineState.REVOKED, OfflineState.NETWORK_ERROR, OfflineState.TLS_ERROR)) {
            add(OfflineUiAction.NETWORK)
            add(OfflineUiAction.TLS)
        }
        // RESET is hidden only in WELCOME, and PROBE is always offered last.
        if (state != OfflineState.WELCOME) add(OfflineUiAction.RESET)
        add(OfflineUiAction.PROBE)
    }

    /**
     * Only PAIRING and ACTIVE have clock deadlines that refresh can pass.
     */
    fun needsExpiryCheck(state: OfflineState, foreground: Boolean) =
        foreground && state in setOf(OfflineState.PAIRING, OfflineState.ACTIVE)
}
