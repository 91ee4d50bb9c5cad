/*
 * Checks update data against the fixed package, signer and host constants, and throws
 * UpdateFailure with a specific UpdateError when a check fails. parse decodes manifest bytes as
 * strict UTF-8, requires an exact key set, builds an UpdateRelease and runs it through
 * validateRelease. validateArchive then compares a downloaded archive's identity with both that
 * release and the installed app. The object holds no mutable state.
 */
package dev.garletia.firetvupdates

import dev.garletia.sandbox.device.SafeJson
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object UpdatePolicy {
    const val PACKAGE = "dev.garletia.firetvqa.interface0120"
    const val SIGNER = "08b09ec4bc22df2a16f0e6a17c839d0a778a7ac4cf804458700d5d194c48f5a4"
    const val HOST = "downloads.example"
    const val MANIFEST = "https://$HOST/updates/latest.json"
    const val MAX_MANIFEST = 64 * 1024
    const val MAX_APK = 100L * 1024L * 1024L

    // Only plain https URLs on the update host: the manifest URL itself, or an APK under /downloads/.
    fun allowed(url: String, manifest: Boolean = false): Boolean = runCatching {
        val uri = URI(url)
        // Port -1 means no explicit port, so even ":443" is rejected; rawPath == path rejects any
        // percent-encoded path; a URI that fails to parse yields false.
        uri.scheme == "https" && uri.host == HOST && uri.port == -1 && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null && uri.rawPath == uri.path &&
            if (manifest) url == MANIFEST else uri.rawPath.matches(Regex("/downloads/guinho-play-tv-[A-Za-z0-9._-]+\\.apk"))
    }.getOrDefault(false)

    fun validateInstalled(installed: InstalledApp) {
        if (installed.packageName != PACKAGE) throw UpdateFailure(UpdateError.PACKAGE)
        // The signer set must be exactly the single pinned signer, so an extra or missing signer
        // fails.
        if (installed.signers != setOf(SIGNER)) throw UpdateFailure(UpdateError.SIGNER)
    }

    fun validateRelease(release: UpdateRelease, channel: String) {
        // Release notes need 1 to 8 entries of at most 180 characters each, with no "://" and no
        // control or format characters, so a note ending in "\n" fails; minInstalledVersionCode
        // may not exceed versionCode.
        val valid = allowed(release.apkUrl) && release.channel == channel &&
            release.versionCode in 1L..Int.MAX_VALUE && release.versionName.length in 1..64 &&
            release.versionName.matches(Regex("[A-Za-z0-9][A-Za-z0-9 ._+()-]*")) &&
            release.sizeBytes in 1..MAX_APK && release.sha256.matches(Regex("[a-f0-9]{64}")) &&
            release.minSdk in 26..100 && release.minInstalledVersionCode in 1..release.versionCode &&
            release.releaseNotes.size in 1..8 && release.releaseNotes.all {
                it.isNotBlank() && it.length <= 180 && !it.contains("://") &&
                    it.none { c -> c.isISOControl() || c.category == CharCategory.FORMAT }
            }
        if (!valid) throw UpdateFailure(UpdateError.INVALID_MANIFEST)
    }

    fun parse(bytes: ByteArray, channel: String): UpdateRelease = try {
        // The size is checked before decoding, so 65537 bytes fails while 65536 passes.
        require(bytes.size <= MAX_MANIFEST)
        // With REPORT, malformed bytes throw instead of being replaced, and the throw becomes
        // INVALID_MANIFEST.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        val values = SafeJson.parse(text)
        // Any missing or extra key fails.
        require(values.keys == setOf(
            "schemaVersion", "applicationId", "channel", "versionName", "versionCode",
            "apkUrl", "sizeBytes", "sha256", "releaseNotes", "minSdk", "minInstalledVersionCode",
        ))
        require(number(values, "schemaVersion") == 1L && string(values, "applicationId") == PACKAGE)
        val minSdk = number(values, "minSdk")
        require(minSdk in 26L..100L)
        val notesValue = values["releaseNotes"] as? List<*> ?: error("NOTES")
        // A non-string entry, such as a number, in the notes list fails.
        val notes = notesValue.map { it as? String ?: error("NOTE") }
        val release = UpdateRelease(
            versionName = string(values, "versionName"),
            versionCode = number(values, "versionCode"),
            apkUrl = string(values, "apkUrl"),
            sizeBytes = number(values, "sizeBytes"),
            sha256 = string(values, "sha256"),
            releaseNotes = notes,
            minSdk = minSdk.toInt(),
            minInstalledVersionCode = number(values, "minInstalledVersionCode"),
            channel = string(values, "channel"),
        )
        validateRelease(release, channel)
        release
    } catch (failure: UpdateFailure) { throw failure } catch (e: Exception) {
        throw UpdateFailure(UpdateError.INVALID_MANIFEST)
    }

    /**
     * Only a Long is accepted, and a missing key or any other type throws via error.
     */
    private fun number(values: Map<String, Any?>, key: String) = values[key] as? Long ?: error("NUMBER")
    private fun string(values: Map<String, Any?>, key: String) = values[key] as? String ?: error("STRING")

    fun validateArchive(release: UpdateRelease, archive: ArchiveIdentity, installed: InstalledApp) {
        validateInstalled(installed)
        if (archive.packageName != PACKAGE) throw UpdateFailure(UpdateError.PACKAGE)
        // The archive code must equal the release code and be strictly greater than the installed
        // code: with installed 41 and release 42, archive 42 passes and archive 41 fails.
        if (archive.code != release.versionCode || archive.code <= installed.code ||
            archive.name != release.versionName
        ) throw UpdateFailure(UpdateError.VERSION)
        // The device sdk must be at least the archive minSdk, which must also equal the release's,
        // and the installed code must reach the release minimum.
        if (archive.minSdk > installed.sdk || archive.minSdk != release.minSdk ||
            installed.code < release.minInstalledVersionCode
        ) throw UpdateFailure(UpdateError.INCOMPATIBLE)
        // A channel mismatch is reported as a PACKAGE error.
        if (archive.channel != release.channel) throw UpdateFailure(UpdateError.PACKAGE)
        if (archive.signers != installed.signers || archive.signers != setOf(SIGNER)) {
            throw UpdateFailure(UpdateError.SIGNER)
        }
    }
}
