/*
 * Pairing data shown to the user; a negative expiresAt invalidates the pairing screen.
 */
package dev.garletia.sandbox.device

data class PairingDisplay(val userCode: String, val thumbprint: String, val expiresAt: Long)
