/*
 * Returns a fixed, active dashboard with 2 contracted sessions whose client id and display name
 * embed the profile's country; for example, PT gives fictional-client-PT.
 */
package dev.garletia.sandbox.core

class FixtureRepository : DashboardRepository { override fun dashboard(profile: DemoProfile) = DemoDashboard("fictional-client-${profile.country}","Sample Demo ${profile.country}",profile.country,true,"2026-11-25T12:00:00Z",2) }
