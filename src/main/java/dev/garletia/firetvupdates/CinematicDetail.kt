/*
 * Detail levels that CinematicArt reads to choose between full and reduced drawing paths.
 */
package dev.garletia.firetvupdates

enum class CinematicDetail { FULL, LITE }
