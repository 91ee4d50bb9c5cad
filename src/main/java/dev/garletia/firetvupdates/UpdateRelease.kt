/*
 * Carries one manifest entry, and json() writes it back with schemaVersion 1 and PACKAGE, using
 * the same eleven keys UpdatePolicy.parse requires.
 */
package dev.garletia.firetvupdates

import dev.garletia.sandbox.device.SafeJson

data class UpdateRelease(
    val versionName: String,
    val versionCode: Long,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: List<String>,
    val minSdk: Int,
    val minInstalledVersionCode: Long,
    val channel: String,
) {
    /**
     * linkedMapOf keeps insertion order, so the keys are always written in this order.
     */
    fun json(): String = SafeJson.encode(linkedMapOf(
        "schemaVersion" to 1,
        "applicationId" to UpdatePolicy.PACKAGE,
        "channel" to channel,
        "versionName" to versionName,
        "versionCode" to versionCode,
        "apkUrl" to apkUrl,
        "sizeBytes" to sizeBytes,
        "sha256" to sha256,
        "releaseNotes" to releaseNotes,
        "minSdk" to minSdk,
        "minInstalledVersionCode" to minInstalledVersionCode,
    ))
}
