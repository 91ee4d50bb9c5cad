/*
 * Immutable description of a package archive: version, minimum SDK, signer set, optional channel.
 */
package dev.garletia.firetvupdates

data class ArchiveIdentity(
    val packageName: String,
    val code: Long,
    val name: String,
    val minSdk: Int,
    val signers: Set<String>,
    val channel: String?
)
