/*
 * Pairs an area, LIVE by default, with an optional auxiliary; key() gives LIVE:ROOT when none is
 * set.
 */
package dev.garletia.firetvupdates

data class Route(
    val area: TvArea = TvArea.LIVE,
    val auxiliary: Auxiliary? = null,
) {
    fun key(): String = "${area.name}:${auxiliary?.name ?: "ROOT"}"
}
