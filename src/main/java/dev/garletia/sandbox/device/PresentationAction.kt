/*
 * Pairs a device UI action with its enabled and destructive flags.
 */
package dev.garletia.sandbox.device

data class PresentationAction(val action: DeviceUiAction, val enabled: Boolean, val destructive: Boolean)
