/*
 * Implements DashboardRepository so that every dashboard call throws IllegalStateException through
 * error and never returns a dashboard.
 */
package dev.garletia.sandbox.core

class BackendNotConnected : DashboardRepository { override fun dashboard(profile: DemoProfile): DemoDashboard = error("Real authentication/pairing/backend adapter requires a separate approved integration") }
