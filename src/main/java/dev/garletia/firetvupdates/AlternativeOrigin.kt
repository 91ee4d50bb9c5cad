/*
 * Immutable record pairing a work id with an alternative URL and evidence reference.
 */
package dev.garletia.firetvupdates

data class AlternativeOrigin(val workId: String, val url: String, val evidenceRef: String)
