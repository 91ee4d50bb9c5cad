/*
 * Dashboard data; presentation checks country, client status and activation against fixed values.
 */
package dev.garletia.sandbox.device

data class OwnDashboard(val country: String, val locale: String, val timeZone: String, val clientStatus: String, val activation: PlanView?)
