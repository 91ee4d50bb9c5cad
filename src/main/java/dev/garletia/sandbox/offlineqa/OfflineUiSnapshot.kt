/*
 * Immutable view of scenario and UI status, whose data-class equality lets OfflineUiChangeGate
 * detect changes.
 */
package dev.garletia.sandbox.offlineqa

data class OfflineUiSnapshot(
    val state: OfflineState,
    val code: String?,
    val planUntil: Long?,
    val busy: Boolean,
    val message: OfflineUiMessage?,
)
