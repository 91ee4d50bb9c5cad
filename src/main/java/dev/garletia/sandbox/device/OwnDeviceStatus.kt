/*
 * Device status record; presentation checks the deviceId format and requires status "paired".
 */
package dev.garletia.sandbox.device

data class OwnDeviceStatus(val deviceId: String, val status: String, val pairedAt: Long, val sessionValidUntil: Long)
