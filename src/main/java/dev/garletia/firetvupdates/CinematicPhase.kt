/*
 * Lists the ordered stages that CinematicTimeline.frame picks by elapsed time.
 */
package dev.garletia.firetvupdates

internal enum class CinematicPhase { DARK, PARTICLES, FORMING, REVEAL, BRAND, TRANSITION, FINISHED }
