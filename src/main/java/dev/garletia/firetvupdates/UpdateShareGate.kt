/*
 * Allows a content request only when it names exactly /verified/update.apk on the expected
 * authority, with no query or fragment, in read-only mode.
 */
package dev.garletia.firetvupdates

object UpdateShareGate {
    fun allowed(
        authority: String,
        scheme: String?,
        actualAuthority: String?,
        encodedPath: String?,
        query: String?,
        fragment: String?,
        mode: String,
    ): Boolean =
        scheme == "content" &&
            actualAuthority == authority &&
            encodedPath == "/verified/update.apk" &&
            query == null &&
            fragment == null &&
            mode == "r"
}
