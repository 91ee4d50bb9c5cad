/*
 * One demo fixture. The init checks reject a team playing itself, a score on only one side, and
 * negative scores, so a match is either unscored or fully scored.
 */
package dev.garletia.firetvupdates

import java.time.LocalDate
import java.time.LocalTime

data class DemoMatch(
    val id: String,
    val date: LocalDate,
    val time: LocalTime,
    val home: String,
    val away: String,
    val homeScore: Int? = null,
    val awayScore: Int? = null,
) {
    init {
        require(home != away)
        require((homeScore == null) == (awayScore == null))
        require(homeScore == null || homeScore >= 0)
        require(awayScore == null || awayScore >= 0)
    }
    /**
     * Checking only `homeScore` is enough because init forces both scores to be null together.
     */
    val finished: Boolean get() = homeScore != null
}
