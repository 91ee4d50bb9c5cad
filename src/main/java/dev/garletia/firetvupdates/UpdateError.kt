/*
 * Lists the failure reasons that UpdateFailure carries and that UpdateMessages turns into text.
 */
package dev.garletia.firetvupdates

enum class UpdateError {
    UNAVAILABLE,
    NETWORK,
    TLS,
    INVALID_MANIFEST,
    INCOMPATIBLE,
    DOWNLOAD_INTERRUPTED,
    SIZE,
    HASH,
    INVALID_APK,
    PACKAGE,
    VERSION,
    SIGNER,
    STORAGE,
    CANCELLED,
    INSTALLER
}
