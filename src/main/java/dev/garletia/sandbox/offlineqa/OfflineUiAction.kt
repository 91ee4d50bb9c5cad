/*
 * Actions OfflineUiPolicy can offer for a given OfflineScenario state.
 */
package dev.garletia.sandbox.offlineqa

enum class OfflineUiAction { REQUEST, APPROVE, ACTIVATE, EXPIRE, BLOCK, REVOKE, NETWORK, TLS, RECOVER, RESET, PROBE }
