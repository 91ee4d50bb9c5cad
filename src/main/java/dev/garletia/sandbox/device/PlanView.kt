package dev.garletia.sandbox.device

/**
 * The dashboard's activation; startsAt and endsAt are ISO-8601 instants as the server sent them.
 */
data class PlanView(val kind: String, val state: String, val startsAt: String, val endsAt: String, val sessionLimit: Long)
