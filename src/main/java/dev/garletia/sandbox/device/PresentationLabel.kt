/*
 * Enumerates the seven labels a PresentationField value can carry.
 */
package dev.garletia.sandbox.device

enum class PresentationLabel { CODE, KEY, EXPIRY, DEVICE_ID, COUNTRY, PLAN, VALID_UNTIL }
