/*
 * Holds one fixture channel's id, display name, category and symbol.
 */
package dev.garletia.firetvupdates

internal data class DemoChannel(
    val id: String,
    val name: String,
    val category: String,
    val symbol: String,
)
