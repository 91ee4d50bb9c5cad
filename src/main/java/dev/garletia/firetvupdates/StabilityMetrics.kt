/*
 * Collects playback stability counters for one media id behind synchronized methods, timing them
 * with the injected clock; snapshot() copies the current values.
 */
package dev.garletia.firetvupdates

import java.util.ArrayDeque

class StabilityMetrics(private val mediaId: String, private val now: () -> Long) {
    private var buffering: Long? = null
    private val began = now(); private var first: Long? = null; private var bufferTotal = 0L; private var interruptions = 0; private var retries = 0; private var recovered = 0; private var switches = 0; private var manual = 0; private var dropped = 0; private var quality = 0; private var lastFormat: String? = null; private var pendingRecovery = false
    private val errors = linkedMapOf<String, Int>(); private val events = ArrayDeque<String>()
    /**
     * The id must be 1 to 64 letters, digits, dots, underscores or hyphens, otherwise construction
     * throws.
     */
    init { require(mediaId.matches(Regex("[A-Za-z0-9._-]{1,64}"))) }
    // Keeps only the 32 most recent events.
    private fun event(value: String) { if (events.size == 32) events.removeFirst(); events.addLast(value) }
    @Synchronized
    fun firstFrame() { if (first == null) { first = (now() - began).coerceAtLeast(0L); event("FIRST_FRAME") } }
    @Synchronized
    fun state(isBuffering: Boolean) { if (isBuffering && buffering == null) { buffering = now(); if (first != null) { interruptions++; event("REBUFFER") } } else if (!isBuffering && buffering != null) { bufferTotal += (now() - buffering!!).coerceAtLeast(0L); buffering = null } }
    @Synchronized
    fun fault(f: StreamFault) { if (f != StreamFault.CANCELLED) { errors[f.name] = (errors[f.name] ?: 0) + 1; event("ERROR_${f.name}") } }
    @Synchronized
    fun retry() { retries++; pendingRecovery = true; event("RETRY_SCHEDULED") }
    @Synchronized
    fun playing() { if (pendingRecovery) { recovered++; pendingRecovery = false; event("RECOVERED") } }
    @Synchronized
    fun sourceSwitch() { switches++; event("SOURCE_SWITCH") }
    @Synchronized
    fun manual() { manual++; event("MANUAL_RETRY") }
    @Synchronized
    fun dropped(count: Int) { dropped = (dropped + count.coerceIn(0, 100_000)).coerceAtMost(100_000_000) }
    @Synchronized
    fun format(width: Int, height: Int, bitrate: Int) { val next = "$width/$height/$bitrate"; if (lastFormat != null && next != lastFormat) quality++; lastFormat = next }
    @Synchronized
    fun snapshot(): StabilitySnapshot {
        // An ongoing buffering period is included up to now without ending it.
        val current = buffering?.let { (now() - it).coerceAtLeast(0L) } ?: 0L
        return StabilitySnapshot(mediaId, first, interruptions, bufferTotal + current, retries, recovered, switches, manual, dropped, quality, errors.toMap(), events.toList())
    }
}
