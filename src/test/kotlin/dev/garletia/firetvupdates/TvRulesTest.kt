/*
 * Plain JVM tests of TvNavigation's route stack and its restore, TvFocusGraph links and column
 * counts, and DemoLibrary search with DemoSports data. Each assertion traces small concrete inputs
 * through one rule.
 */
package dev.garletia.firetvupdates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TvRulesTest {
    @Test
    fun navigationBackAndRestoreFollowTheStack() {
        val navigation = TvNavigation()
        // Calling settings() twice leaves a single SETTINGS entry on the stack.
        navigation.tab(TvArea.FILMS); navigation.settings(); navigation.settings(); navigation.lab()
        assertEquals(listOf("FILMS:ROOT", "FILMS:SETTINGS", "FILMS:LAB"), navigation.snapshot())
        // restore drops an unknown area and a malformed key, and keeps the valid entries in order.
        val restored = TvNavigation().apply { restore(listOf("FILMS:ROOT", "NOPE:X", "FILMS:SETTINGS", "bad", "FILMS:LAB")) }
        assertEquals(navigation.snapshot(), restored.snapshot())
        // With no valid entry left, restore falls back to the default Route().
        TvNavigation().apply { restore(listOf("x")); assertEquals(Route(), route) }
        // back() returns true while it moves. Three moves end at LIVE:ROOT, so BACK from an area's
        // root goes to the LIVE root.
        val steps = generateSequence { if (restored.back()) restored.route.key() else null }.toList()
        assertEquals(listOf("FILMS:SETTINGS", "FILMS:ROOT", "LIVE:ROOT"), steps)
        // BACK from activation returns to the area's root.
        TvNavigation().apply { tab(TvArea.GAMES); activation(); assertTrue(back()); assertEquals(Route(TvArea.GAMES), route) }
    }

    @Test
    fun focusGraphLinksRowsAndRefusesBadIds() {
        // The empty middle row is skipped. At the end of the top row, 3 links up and right to
        // itself and down to 4, and 4 links up to 1 in the same column.
        val links = TvFocusGraph.build(listOf(listOf(1, 2, 3), emptyList(), listOf(4)))
        assertEquals(FocusLinks(left = 2, right = 3, up = 3, down = 4), links[3])
        assertEquals(FocusLinks(left = 4, right = 4, up = 1, down = 4), links[4])
        // Duplicate ids and the id 0 are both rejected.
        assertThrows(IllegalArgumentException::class.java) { TvFocusGraph.build(listOf(listOf(1, 1))) }
        assertThrows(IllegalArgumentException::class.java) { TvFocusGraph.build(listOf(listOf(0))) }
        // A width of 799 gives 4 columns, 800 gives 6 and 1 000 gives 7.
        assertEquals(listOf(4, 6, 7), listOf(799, 800, 1_000).map(TvFocusGraph::columns))
    }

    @Test
    fun exploreFoldsAccentsAndCaseAndKeepsTheCategory() {
        // Accents and case are folded, and a partial word is enough to match.
        assertEquals(listOf("f.orbita"), DemoLibrary.explore("ALÉM da orb").map { it.id })
        assertEquals(listOf("a.ponte"), DemoLibrary.explore("estrelas", "Fantasia").map { it.id })
        // An empty query returns every title.
        assertEquals(DemoLibrary.titles.size, DemoLibrary.explore("").size)
        assertTrue(DemoLibrary.forArea(TvArea.FILMS, "fantasia").isEmpty())
        // No demo match on any listed day is already finished.
        assertFalse(DemoSports.days.any { day -> DemoSports.onDay(day).any { it.finished } })
    }
}
