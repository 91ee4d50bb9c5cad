/*
 * Round-trips an UpdateRelease through json() and UpdatePolicy.parse with the runtime channel,
 * using a quoted note to exercise escaping, and checks that the same bytes parsed for another
 * channel fail with INVALID_MANIFEST.
 */
package dev.garletia.firetvupdates

import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateReleaseTest {
    @Test
    fun releaseJsonParsesBackThroughThePolicy() {
        val release = UpdateRelease(
            "0.13.0", 23, "https://downloads.example/downloads/guinho-play-tv-0.13.0.apk", 1234,
            "a".repeat(64), listOf("Notas \"novas\""), 26, 1, UpdateRuntime.channel(),
        )
        assertEquals(release, UpdatePolicy.parse(release.json().toByteArray(), UpdateRuntime.channel()))
        val wrongChannel = runCatching { UpdatePolicy.parse(release.json().toByteArray(), "outro") }.exceptionOrNull()
        assertEquals(UpdateError.INVALID_MANIFEST, (wrongChannel as UpdateFailure).reason)
    }
}
