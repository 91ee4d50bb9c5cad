/*
 * Issues increasing tokens; only the newest one is accepted, and stop() rejects all until next().
 */
package dev.garletia.firetvupdates

class SelectionEpoch { private var value = 0L; private var active = false; @Synchronized fun next(): Long { active = true; value++; return value }; @Synchronized fun accepts(token: Long) = active && token == value; @Synchronized fun stop() { active = false; value++ } }
