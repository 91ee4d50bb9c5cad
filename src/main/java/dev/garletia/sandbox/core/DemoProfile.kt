/*
 * Defines three demo profiles, each pairing a country code with an IANA time-zone id.
 */
package dev.garletia.sandbox.core

enum class DemoProfile(val country: String, val timeZone: String) { BR("BR","America/Sao_Paulo"), PT("PT","Europe/Lisbon"), US("US","America/New_York") }
