/*
 * Holds dashboard data for one client; fixtureOnly is true unless a caller passes false.
 */
package dev.garletia.sandbox.core

data class DemoDashboard(val clientId: String, val displayName: String, val country: String, val active: Boolean, val expiresAt: String, val contractedSessions: Int, val fixtureOnly: Boolean = true)
