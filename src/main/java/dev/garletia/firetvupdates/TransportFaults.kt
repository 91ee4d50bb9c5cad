/*
 * Maps an exception plus cancellation state into a FailureInfo, with the cancellation flags taking
 * precedence over the exception type.
 */
package dev.garletia.firetvupdates

import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object TransportFaults {
    fun classify(e: Exception, active: Boolean = true, interrupted: Boolean = false): FailureInfo = when {
        !active || interrupted -> FailureInfo(StreamFault.CANCELLED)
        e is MediaTransportFailure -> e.info
        e is SSLException -> FailureInfo(StreamFault.TLS)
        e is SocketTimeoutException || e is ConnectException ||
            e is UnknownHostException || e is SocketException || e is EOFException ->
            FailureInfo(StreamFault.NETWORK)
        // Reached only after the network checks, so SocketTimeoutException, itself an
        // InterruptedIOException, is classed as NETWORK, not CANCELLED.
        e is InterruptedIOException -> FailureInfo(StreamFault.CANCELLED)
        else -> FailureInfo(StreamFault.UNKNOWN)
    }
}
