/*
 * Builds the update machinery from the running app's own package data. The installed app's version
 * code and SHA-256 signer digests are read, checked by UpdatePolicy.validateInstalled, and passed
 * with the flavour's channel into an UpdateEngine, along with a cache-directory store, an HTTPS
 * transport and an archive inspector. The inspector reads a downloaded file with the same flags
 * and helpers, so archive identities are derived the same way as the installed one.
 */
package dev.garletia.firetvupdates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

object UpdateRuntime {
    /**
     * The build flavour picks the update channel; this build's flavour is firetv.
     */
    fun channel(): String = when (BuildConfig.FLAVOR) {
        "firetv" -> "firetv-interface0120-homologacao"
        "androidtv" -> "androidtv-interface0120-homologacao"
        else -> throw UpdateFailure(UpdateError.PACKAGE)
    }

    /**
     * Signing certificates are requested only on API 28+, legacy signatures always, and meta-data
     * so an archive's channel entry can be read.
     */
    @Suppress("DEPRECATION")
    private fun flags(): Int =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0) or
            PackageManager.GET_SIGNATURES or
            PackageManager.GET_META_DATA

    private fun signers(info: PackageInfo): Set<String> {
        // On API 28+ current content signers are preferred over legacy signatures, and a null list
        // yields an empty set.
        val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners ?: info.signatures
        } else {
            info.signatures
        } ?: return emptySet()
        // Each signer's bytes are hashed and written as lowercase two-digit hex, so byte 0x0A
        // becomes "0a". Equal digests collapse into one set entry.
        return list.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }

    /**
     * From API 28 the long version code is used. Older releases widen the int versionCode.
     */
    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    fun installed(context: Context): InstalledApp {
        val info = context.packageManager.getPackageInfo(context.packageName, flags())
        return InstalledApp(info.packageName, code(info), Build.VERSION.SDK_INT, signers(info))
            .also(UpdatePolicy::validateInstalled)
    }

    /**
     * Building everything from the application context keeps the inspector closure from holding
     * the caller's context.
     */
    fun engine(context: Context): UpdateEngine {
        val app = context.applicationContext
        val inspector = UpdateArchiveInspector { file ->
            val info = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags())
                ?: throw UpdateFailure(UpdateError.INVALID_APK)
            // A parsed archive without applicationInfo is rejected the same way as an unparseable
            // one.
            val application = info.applicationInfo ?: throw UpdateFailure(UpdateError.INVALID_APK)
            // A missing versionName becomes "". The channel is null when meta-data or the key is
            // absent.
            ArchiveIdentity(
                packageName = info.packageName,
                code = code(info),
                name = info.versionName ?: "",
                minSdk = application.minSdkVersion,
                signers = signers(info),
                channel = application.metaData?.getString("dev.garletia.updateChannel"),
            )
        }
        // installed() and channel() run here, so an unknown flavour or failed validation stops
        // engine creation.
        return UpdateEngine(
            store = UpdateStore(File(app.cacheDir, "gp-updates-0103")),
            transport = OfficialHttpsUpdates(),
            inspector = inspector,
            installed = installed(app),
            channel = channel(),
        )
    }
}
