/*
 * Builds a fixed demo fixture list and league table once, when the object is first used, and lets
 * screens pick one day's matches sorted by kickoff.
 */
package dev.garletia.firetvupdates

import java.time.LocalDate
import java.time.LocalTime

object DemoSports {
    val start: LocalDate = LocalDate.of(2026, 10, 29)

    val days: List<LocalDate> = (0L..4L).map(start::plusDays)

    /**
     * Yields two unscored matches per day for five days (ids m0a through m4b), plus one scored
     * match dated the day before `start`, which falls outside `days`.
     */
    val matches: List<DemoMatch> = days.flatMapIndexed { index, day ->
        listOf(
            DemoMatch("m${index}a", day, LocalTime.of(18, 0), "Aurora FC", "Vale Dourado"),
            DemoMatch("m${index}b", day, LocalTime.of(20, 30), "Porto Norte", "Estrela Azul"),
        )
    } + DemoMatch("encerrado", start.minusDays(1), LocalTime.of(19, 0), "Aurora FC", "Porto Norte", 2, 1)

    /**
     * `sortedByDescending` is stable, so teams tied on points keep the order listed here.
     */
    val standings: List<TeamStanding> = listOf(
        TeamStanding("Aurora FC", 4, 1, 0),
        TeamStanding("Vale Dourado", 3, 1, 1),
        TeamStanding("Estrela Azul", 2, 2, 1),
        TeamStanding("Porto Norte", 1, 1, 3),
    ).sortedByDescending { it.points }

    /**
     * Sorts each day's matches by kickoff, so 18:00 comes before 20:30. Any day without fixtures
     * returns an empty list.
     */
    fun onDay(day: LocalDate) = matches.filter { it.date == day }.sortedBy { it.time }
}
