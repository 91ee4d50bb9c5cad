/*
 * Exercises three sandbox parts without a network: the fixture dashboards for each demo profile,
 * the TV demo's section and category navigation, and the offline pairing scenario checked against
 * the policy that decides which UI actions to offer. For the offline part, each listed state is
 * rebuilt from a fresh scenario by replaying its action path, and every action is then tried on
 * its own copy.
 */
package dev.garletia.sandbox

import dev.garletia.sandbox.core.BackendNotConnected
import dev.garletia.sandbox.core.DemoProfile
import dev.garletia.sandbox.core.FixtureRepository
import dev.garletia.sandbox.offlineqa.OfflineScenario
import dev.garletia.sandbox.offlineqa.OfflineState
import dev.garletia.sandbox.offlineqa.OfflineUiAction
import dev.garletia.sandbox.offlineqa.OfflineUiPolicy
import dev.garletia.sandbox.tv.TvDemoNavigation
import dev.garletia.sandbox.tv.TvSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SandboxJobsTest {
    @Test
    fun fixtureDashboardsPerProfileAndTheUnconnectedBackendRefuses() {
        // Each profile gets its own fixture client id, listed in DemoProfile declaration order.
        assertEquals(listOf("fictional-client-BR", "fictional-client-PT", "fictional-client-US"), DemoProfile.values().map { FixtureRepository().dashboard(it).clientId })
        assertTrue(DemoProfile.values().all { FixtureRepository().dashboard(it).fixtureOnly })
        assertThrows(IllegalStateException::class.java) { BackendNotConnected().dashboard(DemoProfile.PT) }
    }

    @Test
    fun tvNavigationFiltersAndComesBackFromActivation() {
        val navigation = TvDemoNavigation()
        navigation.select(TvSection.LIVE); navigation.filter("Esportes")
        assertEquals("Esportes", navigation.category)
        assertThrows(IllegalArgumentException::class.java) { navigation.filter("Mistério") }
        navigation.select(TvSection.ACTIVATION); navigation.select(TvSection.ACTIVATION)
        assertTrue(navigation.back())
        assertEquals(TvSection.LIVE to "Todos", navigation.section to navigation.category)
        // A fresh navigation refuses even the default category, so filtering works only after a
        // section such as LIVE has been selected.
        assertThrows(IllegalArgumentException::class.java) { TvDemoNavigation().filter("Todos") }
        // History then holds only the starting point: one more back() succeeds, and the next one
        // finds nothing to go back to.
        assertTrue(navigation.back()); assertFalse(navigation.back())
    }

    private fun OfflineScenario.perform(action: OfflineUiAction) = when (action) {
        OfflineUiAction.REQUEST -> request()
        OfflineUiAction.APPROVE -> approve()
        OfflineUiAction.ACTIVATE -> activate()
        OfflineUiAction.EXPIRE -> expire()
        OfflineUiAction.BLOCK -> block()
        OfflineUiAction.REVOKE -> revoke()
        OfflineUiAction.NETWORK -> simulateError(tls = false)
        OfflineUiAction.TLS -> simulateError(tls = true)
        OfflineUiAction.RECOVER -> recover()
        OfflineUiAction.RESET -> reset()
        // PROBE changes nothing, so it passes in every state.
        OfflineUiAction.PROBE -> Unit
    }

    @Test
    fun offlineScenarioAndPolicyAgreeAtEveryState() {
        val paths = mapOf(
            OfflineState.WELCOME to listOf(), OfflineState.PAIRING to listOf(OfflineUiAction.REQUEST),
            OfflineState.APPROVED to listOf(OfflineUiAction.REQUEST, OfflineUiAction.APPROVE),
            OfflineState.ACTIVE to listOf(OfflineUiAction.REQUEST, OfflineUiAction.APPROVE, OfflineUiAction.ACTIVATE),
            OfflineState.EXPIRED to listOf(OfflineUiAction.REQUEST, OfflineUiAction.APPROVE, OfflineUiAction.ACTIVATE, OfflineUiAction.EXPIRE),
            OfflineState.BLOCKED to listOf(OfflineUiAction.REQUEST, OfflineUiAction.APPROVE, OfflineUiAction.BLOCK),
            OfflineState.REVOKED to listOf(OfflineUiAction.REQUEST, OfflineUiAction.APPROVE, OfflineUiAction.REVOKE),
            OfflineState.NETWORK_ERROR to listOf(OfflineUiAction.NETWORK), OfflineState.TLS_ERROR to listOf(OfflineUiAction.TLS),
        )
        var now = 0L
        // The clock lambda reads the local var now, so raising now later also moves the clock of
        // scenarios already built.
        fun reach(path: List<OfflineUiAction>) = OfflineScenario { now }.also { s -> path.forEach { s.perform(it) } }
        paths.forEach { (state, path) ->
            assertEquals(state, reach(path).state)
            OfflineUiAction.values().forEach { action ->
                val passed = runCatching { reach(path).perform(action) }.isSuccess
                val offered = action in OfflineUiPolicy.actions(state)
                // RESET and PROBE have no guard: offered means it works, the rest must match both ways.
                if (action in setOf(OfflineUiAction.RESET, OfflineUiAction.PROBE)) assertTrue("$state $action", !offered || passed)
                else assertEquals("$state $action", offered, passed)
            }
        }
        // CODE_EXPIRED has no entry in paths, so it is reached here: after a network error during
        // pairing, the clock moves on 300,000 ms and recover() lands in CODE_EXPIRED.
        val pairing = reach(listOf(OfflineUiAction.REQUEST, OfflineUiAction.NETWORK))
        now += 300_000
        pairing.recover()
        assertEquals(OfflineState.CODE_EXPIRED, pairing.state)
        // For ACTIVE, the expiry check is wanted only while the app is in the foreground.
        assertTrue(OfflineUiPolicy.needsExpiryCheck(OfflineState.ACTIVE, foreground = true))
        assertFalse(OfflineUiPolicy.needsExpiryCheck(OfflineState.ACTIVE, foreground = false))
    }
}
