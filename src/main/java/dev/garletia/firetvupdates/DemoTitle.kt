/*
 * Immutable title record; playable and fictional are fixed body constants, so equals, copy and
 * toString ignore them.
 */
package dev.garletia.firetvupdates

data class DemoTitle(
    val id: String,
    val title: String,
    val area: TvArea,
    val category: String,
    val art: String,
    val year: Int,
    val minutes: Int,
    val synopsis: String
) {
    val playable: Boolean = false
    val fictional: Boolean = true
}
