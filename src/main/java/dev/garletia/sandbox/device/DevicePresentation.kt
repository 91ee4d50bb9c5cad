/*
 * Immutable value describing one screen state, compared structurally as a data class.
 */
package dev.garletia.sandbox.device

data class DevicePresentation(
    val message: PresentationMessage,
    val fields: List<PresentationField>,
    val actions: List<PresentationAction>,
    val loading: Boolean,
    val pollAfterSeconds: Long?,
    val notice: PresentationMessage?,
)
