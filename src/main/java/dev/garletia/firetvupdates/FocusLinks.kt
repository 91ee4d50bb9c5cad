/*
 * Groups four integers keyed by direction: left, right, up and down.
 */
package dev.garletia.firetvupdates

data class FocusLinks(val left: Int, val right: Int, val up: Int, val down: Int)
