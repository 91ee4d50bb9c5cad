/*
 * Lists every screen state the integration UI can show, ERROR included.
 */
package dev.garletia.sandbox.device

enum class IntegrationScreen {
    WELCOME, PAIRING, ACTIVE, ACTIVATION_REQUIRED, PLAN_EXPIRED, BLOCKED, SESSION_INVALID, PAIR_EXPIRED, OFFLINE, TLS_ERROR, ERROR
}
