/*
 * A team's win, draw and loss record, scoring three points per win and one per draw.
 */
package dev.garletia.firetvupdates

data class TeamStanding(val team: String, val won: Int, val drawn: Int, val lost: Int) {
    val played get() = won + drawn + lost
    val points get() = won * 3 + drawn
}
