/*
 * Holds method, path, headers and optional body; toString prints none of them.
 */
package dev.garletia.sandbox.device

data class DeviceRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val body: String?,
) {
    override fun toString(): String = "DeviceRequest(redacted)"
}
