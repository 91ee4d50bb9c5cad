/*
 * Records a package name, a version code, an SDK level and signer strings.
 */
package dev.garletia.firetvupdates

data class InstalledApp(
    val packageName: String,
    val code: Long,
    val sdk: Int,
    val signers: Set<String>
)
