/*
 * Mutable endpoint form state that is validated only after acknowledgement.
 */
package dev.garletia.sandbox.device

class IntegrationEndpointDraft {
    var address = ""
    var acknowledged = false
    var connection = IntegrationEndpoint.Connection.USB_REVERSE
    /**
     * Trims the address, and yields null when not acknowledged or when validation throws.
     */
    fun validatedOrigin(): String? = try {
        if (acknowledged) IntegrationEndpoint.validate(address.trim(), connection) else null
    } catch (_: Exception) {
        null
    }

    override fun toString(): String = "IntegrationEndpointDraft(redacted)"
}
