/*
 * Groups a device's token pair and expiries, and toString hides every value.
 */
package dev.garletia.sandbox.device

internal data class Tokens(
    val deviceId: String,
    val access: String,
    val refresh: String,
    val expires: Long,
    val refreshExpires: Long,
    val jkt: String
) {
    override fun toString() = "Tokens(redacted)"
}
