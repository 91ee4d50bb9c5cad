package dev.garletia.sandbox.device

/** What one poll of a pending pairing found. */
sealed interface PairingProgress {
    data class Waiting(val retryAfterSeconds: Long) : PairingProgress
    data class Paired(val deviceId: String) : PairingProgress
}
