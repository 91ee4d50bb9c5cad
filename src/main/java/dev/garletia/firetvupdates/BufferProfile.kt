/*
 * Buffer durations in milliseconds plus a byte count.
 */
package dev.garletia.firetvupdates

data class BufferProfile(val minMs: Int, val maxMs: Int, val startupMs: Int, val rebufferMs: Int, val bytes: Int)
