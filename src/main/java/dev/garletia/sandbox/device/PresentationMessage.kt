package dev.garletia.sandbox.device

/**
 * One constant per IntegrationScreen other than PAIRING (IntegrationPresentation looks them up by
 * name), plus the pairing title, the storage error and the two sign-out notices.
 */
enum class PresentationMessage {
    PAIR_TITLE, WELCOME, ACTIVE, ACTIVATION_REQUIRED, PLAN_EXPIRED, BLOCKED, SESSION_INVALID, PAIR_EXPIRED,
    OFFLINE, TLS_ERROR, ERROR, SECURITY_ERROR, SIGNED_OUT, LOCAL_SIGNOUT_UNCONFIRMED
}
