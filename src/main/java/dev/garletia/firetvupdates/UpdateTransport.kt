/*
 * Fetches a URL as an UpdateResponse for the update engine.
 */
package dev.garletia.firetvupdates

interface UpdateTransport {
    fun get(url: String): UpdateResponse
}
