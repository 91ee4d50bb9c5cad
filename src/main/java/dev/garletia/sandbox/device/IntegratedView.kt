/*
 * Immutable screen state with optional pairing, device, dashboard and notice, and a retry delay
 * defaulting to 5.
 */
package dev.garletia.sandbox.device

data class IntegratedView(
    val screen: IntegrationScreen,
    val pairing: PairingDisplay? = null,
    val device: OwnDeviceStatus? = null,
    val dashboard: OwnDashboard? = null,
    val retrySeconds: Long = 5,
    val notice: IntegrationNotice? = null
)
