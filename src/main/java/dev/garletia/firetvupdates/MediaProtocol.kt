/*
 * Enumerates the two media protocols the code tells apart: HLS and DASH.
 */
package dev.garletia.firetvupdates

enum class MediaProtocol { HLS, DASH }
