/*
 * Status messages an OfflineUiSnapshot can carry, or null for none.
 */
package dev.garletia.sandbox.offlineqa

enum class OfflineUiMessage {
    BUSY, CREATED, RECOVERED, FAILED, UNEXPECTED
}
