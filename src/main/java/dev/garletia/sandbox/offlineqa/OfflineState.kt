/*
 * Every state OfflineScenario can reach, including two simulated error states.
 */
package dev.garletia.sandbox.offlineqa

enum class OfflineState { WELCOME, PAIRING, APPROVED, ACTIVE, EXPIRED, BLOCKED, REVOKED, CODE_EXPIRED, NETWORK_ERROR, TLS_ERROR }
