/*
 * Pairs an HTTP status with parsed JSON; toString omits the JSON.
 */
package dev.garletia.sandbox.device

data class DeviceResponse(val status: Int, val json: Map<String, Any?>) {
    override fun toString(): String = "DeviceResponse(status=$status, redacted)"
}
