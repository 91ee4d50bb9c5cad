package dev.garletia.sandbox.offlineqa

enum class OfflineUiMessage {
    /**
     * Snapshots hold it as nullable; null means no message.
     */
    BUSY, CREATED, RECOVERED, FAILED, UNEXPECTED
}
