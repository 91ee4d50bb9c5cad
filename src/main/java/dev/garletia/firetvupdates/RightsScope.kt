/*
 * Names the two rights scopes: an official technical test and commercial distribution.
 */
package dev.garletia.firetvupdates

enum class RightsScope {
    OFFICIAL_TECHNICAL_TEST,
    COMMERCIAL_DISTRIBUTION,
}
