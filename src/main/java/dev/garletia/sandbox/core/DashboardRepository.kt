/*
 * Maps a DemoProfile to a DemoDashboard; FixtureRepository returns fixed data and
 * BackendNotConnected throws.
 */
package dev.garletia.sandbox.core

interface DashboardRepository { fun dashboard(profile: DemoProfile): DemoDashboard }
