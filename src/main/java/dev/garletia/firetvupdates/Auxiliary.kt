/*
 * Closed set of five values, ACTIVATION through PLAYBACK.
 */
package dev.garletia.firetvupdates

enum class Auxiliary { ACTIVATION, LAB, SETTINGS, UPDATES, PLAYBACK }
