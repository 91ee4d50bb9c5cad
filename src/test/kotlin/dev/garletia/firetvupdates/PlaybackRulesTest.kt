/*
 * Plain JVM tests of PlaybackPolicy, OriginPlan and ReviewedOriginRegistry. They check which
 * samples and resource URLs the policy accepts, how an origin plan moves through its alternates on
 * each fault kind, and that a registry refuses alternates on hosts outside the policy.
 */
package dev.garletia.firetvupdates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    /**
     * The first HLS sample serves as the base that each copy below changes in one field.
     */
    private val hls = AuthorizedSamples.items.first { it.protocol == MediaProtocol.HLS }

    @Test
    fun policyAllowsOnlyTheSamplesAndHttpsOnTheirHosts() {
        AuthorizedSamples.items.forEach { assertTrue(PlaybackPolicy.authorize(it)) }
        // Changing only the rights scope, or only the URL, is enough for authorize to refuse the
        // sample.
        assertFalse(PlaybackPolicy.authorize(hls.copy(scope = RightsScope.COMMERCIAL_DISTRIBUTION)))
        assertFalse(PlaybackPolicy.authorize(hls.copy(url = "https://cdn.example/a.m3u8")))
        assertTrue(PlaybackPolicy.allowedResource("https://devstreaming-cdn.apple.com/videos/x/seg1.ts"))
        assertTrue(PlaybackPolicy.allowedResource("https://storage.googleapis.com/wvmedia/clear/h264/tears/a.mp4"))
        // The refused cases are plain http, another host, a user-info part, a non-default port and
        // an unparseable string.
        listOf(
            "http://devstreaming-cdn.apple.com/videos/a.ts", "https://evil.example/a.ts",
            "https://user@devstreaming-cdn.apple.com/a.ts", "https://devstreaming-cdn.apple.com:8443/a.ts", "not a url",
        ).forEach { assertFalse(it, PlaybackPolicy.allowedResource(it)) }
        // Toggling plays again after the end, but pauses an item that is still playing.
        assertTrue(PlaybackPolicy.playAfterToggle(playWhenReady = true, ended = true))
        assertFalse(PlaybackPolicy.playAfterToggle(playWhenReady = true, ended = false))
    }

    @Test
    fun originPlanAdvancesOnlyOnDeliveryFaultsWhileAnAlternateIsLeft() {
        val plan = OriginPlan(listOf("https://a", "https://b", "https://c"))
        assertFalse(plan.advance(StreamFault.DECODER))
        assertEquals("https://a", plan.current())
        assertTrue(plan.advance(StreamFault.NETWORK))
        // NETWORK and then NOT_FOUND move the plan from a to b to c.
        assertTrue(plan.advance(StreamFault.NOT_FOUND))
        assertEquals("https://c", plan.current())
        assertFalse(plan.hasAlternate())
        // With no alternate left, even a delivery fault returns false and keeps "c".
        assertFalse(plan.advance(StreamFault.SERVER))
        assertEquals("https://c", plan.current())
        assertFalse(ReviewedOriginRegistry.CURRENT.plan(hls).hasAlternate())
        val reviewed = ReviewedOriginRegistry(mapOf(hls.id to listOf(AlternativeOrigin(hls.id, "https://evil.example/a.m3u8", "ev"))), setOf("ev"))
        // Listing the tag as approved does not help: an alternate on a host outside the policy
        // makes plan throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { reviewed.plan(hls) }
    }
}
