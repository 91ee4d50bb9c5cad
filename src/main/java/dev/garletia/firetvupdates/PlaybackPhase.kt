/*
 * Names the four stages of playing a sample; PlaybackPolicy.message gives each its on-screen text.
 */
package dev.garletia.firetvupdates

enum class PlaybackPhase { LOADING, PLAYING, PAUSED, ENDED }
