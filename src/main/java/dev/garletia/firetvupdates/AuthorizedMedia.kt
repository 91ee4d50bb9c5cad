/*
 * Describes one playable media item with attribution and rights source; scope defaults to official
 * technical test.
 */
package dev.garletia.firetvupdates

data class AuthorizedMedia(
    val id: String,
    val title: String,
    val synopsis: String,
    val url: String,
    val protocol: MediaProtocol,
    val live: Boolean,
    val attribution: String,
    val rightsSource: String,
    val scope: RightsScope = RightsScope.OFFICIAL_TECHNICAL_TEST
)
