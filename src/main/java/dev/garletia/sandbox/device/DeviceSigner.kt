/*
 * Contract for a signer that returns a public JWK map and signs given bytes.
 */
package dev.garletia.sandbox.device

interface DeviceSigner {
    fun publicJwk(): Map<String, String>
    fun signP1363(input: ByteArray): ByteArray
}
