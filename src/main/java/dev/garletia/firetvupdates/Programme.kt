/*
 * Holds one scheduled programme and renders its span in 24-hour form, such as 09:00–10:30.
 */
package dev.garletia.firetvupdates

import java.time.LocalTime
import java.time.format.DateTimeFormatter

data class Programme(
    val start: LocalTime,
    val end: LocalTime,
    val title: String,
) {
    val label: String
        get() = "${start.format(FORMAT)}–${end.format(FORMAT)}"

    companion object {
        private val FORMAT = DateTimeFormatter.ofPattern("HH:mm")
    }
}
