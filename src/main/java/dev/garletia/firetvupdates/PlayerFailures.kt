/*
 * Maps load and playback errors to a FailureInfo. It prefers a MediaTransportFailure found in the
 * cause chain, and otherwise classifies the error by its exception type or its error code.
 */
package dev.garletia.firetvupdates

import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import java.io.IOException

object PlayerFailures {
    fun transport(error: Throwable?): FailureInfo? {
        var current = error
        // Walks at most eight links of the cause chain, and returns null at the chain's end or
        // when no transport failure appears within that depth.
        repeat(8) {
            when (val cause = current) {
                null -> return null
                is MediaTransportFailure -> return cause.info
                else -> current = cause.cause
            }
        }
        return null
    }

    fun load(error: IOException): FailureInfo {
        transport(error)?.let { return it }
        val kind = if (error is ParserException) StreamFault.FORMAT else StreamFault.UNKNOWN
        return FailureInfo(kind)
    }

    fun player(error: PlaybackException): FailureInfo {
        transport(error)?.let { return it }
        // Example: error code 2002 maps to NETWORK, 3004 to FORMAT, and any code outside the
        // listed ranges to UNKNOWN.
        val kind = when (error.errorCode) {
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> StreamFault.LIVE_WINDOW
            in 2001..2002 -> StreamFault.NETWORK
            in 3001..3004 -> StreamFault.FORMAT
            in 4001..4005 -> StreamFault.DECODER
            else -> StreamFault.UNKNOWN
        }
        return FailureInfo(kind)
    }
}
