/*
 * Names the eight states an update check and install can be in.
 */
package dev.garletia.firetvupdates

enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, VERIFYING, READY, ERROR }
