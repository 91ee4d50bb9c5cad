/*
 * Streams one HTTPS resource per open() for the media player after checking the session, a
 * resource policy and a request gate. open() takes a gate lease, sends a ranged request and
 * validates the response, then read() counts bytes down from remaining and close() tears down the
 * connection and returns the lease. Failures in open() and read() go through fault(), which
 * classifies them and reports them before close() runs.
 */
package dev.garletia.firetvupdates

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

@OptIn(UnstableApi::class)
internal class SampleDataSource(private val gate: MediaRequestGate = MediaRequestGate(), private val activeSession: () -> Boolean = { true }, private val failed: (FailureInfo) -> Unit = {}) : BaseDataSource(true) {
    private var connection: HttpsURLConnection? = null
    private var stream: InputStream? = null
    private var active: Uri? = null
    // Bytes still to deliver, or C.LENGTH_UNSET (-1) when neither the request nor the server gives
    // a length; in that case read() never counts down.
    private var remaining = C.LENGTH_UNSET.toLong()
    // opened and leased are cleared with getAndSet in close(), so transferEnded() and
    // gate.release() run at most once per start and acquire, however often close() is called.
    private val opened = AtomicBoolean(false)
    private val leased = AtomicBoolean(false)
    override fun open(dataSpec: DataSpec): Long {
        // Closing first drops any previous connection and lease before a new one is taken.
        close()
        return try {
            if (!activeSession()) throw MediaTransportFailure(FailureInfo(StreamFault.CANCELLED))
            if (!PlaybackPolicy.allowedResource(dataSpec.uri.toString())) throw MediaTransportFailure(FailureInfo(StreamFault.POLICY))
            if (!gate.acquire()) throw MediaTransportFailure(FailureInfo(StreamFault.BUFFER_WAIT))
            // This is set only after acquire succeeds, so close() releases the gate only when this
            // open holds a lease.
            leased.set(true)
            transferInitializing(dataSpec)
            connection = URL(dataSpec.uri.toString()).openConnection() as HttpsURLConnection
            connection!!.apply {
                // With redirects off, a 3xx response fails the 200/206 check below.
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 10000
                useCaches = false
                setRequestProperty("User-Agent", "GarleTiaTV/0.11.1-test")
                setRequestProperty("Accept-Encoding", "identity")
                if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                    // For example, position 100 with length 50 gives bytes=100-149, and position
                    // 100 with an unset length gives bytes=100-. addExact throws on overflow, and
                    // the catch turns that into a failure.
                    val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else Math.addExact(dataSpec.position, dataSpec.length - 1L).toString()
                    setRequestProperty("Range", "bytes=${dataSpec.position}-$end")
                }
            }
            val code = connection!!.responseCode
            if (code != 200 && code != 206) throw MediaTransportFailure(StabilityTuning.http(code, StabilityTuning.retryAfter(connection!!.getHeaderField("Retry-After"), System.currentTimeMillis())))
            // A 200 to a request that starts past zero means the range was ignored, so the body
            // would begin at byte 0.
            if (dataSpec.position > 0L && code != 206) throw MediaTransportFailure(FailureInfo(StreamFault.FORMAT))
            // A partial response must start exactly at the requested position.
            if (code == 206 && connection!!.getHeaderField("Content-Range")?.startsWith("bytes ${dataSpec.position}-") != true) throw MediaTransportFailure(FailureInfo(StreamFault.POLICY))
            if (connection!!.contentEncoding != null && !connection!!.contentEncoding.equals("identity", true)) throw MediaTransportFailure(FailureInfo(StreamFault.POLICY))
            if (!activeSession()) throw MediaTransportFailure(FailureInfo(StreamFault.CANCELLED))
            remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else connection!!.contentLengthLong
            stream = connection!!.inputStream
            active = dataSpec.uri
            opened.set(true)
            transferStarted(dataSpec)
            remaining
        } catch (exception: Exception) {
            val failure = fault(exception)
            close()
            throw failure
        }
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        return try {
            if (!activeSession()) throw MediaTransportFailure(FailureInfo(StreamFault.CANCELLED))
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            // Reads are capped at remaining when the length is known, and a null stream means
            // close() already ran.
            val value = stream?.read(buffer, offset, if (remaining < 0) length else minOf(length.toLong(), remaining).toInt()) ?: throw MediaTransportFailure(FailureInfo(StreamFault.CANCELLED))
            // An end of stream while bytes are still expected becomes an EOFException; with an
            // unknown length it is a normal end.
            if (value < 0) { if (remaining > 0) throw EOFException(); C.RESULT_END_OF_INPUT } else { if (remaining > 0) remaining -= value.toLong(); bytesTransferred(value); value }
        } catch (exception: Exception) { val failure = fault(exception); close(); throw failure }
    }
    override fun getUri(): Uri? = active
    // Errors from closing the stream are ignored; a failing disconnect is rethrown after cleanup.
    override fun close() { runCatching { stream?.close() }; try { stream = null; connection?.disconnect() } finally { connection = null; active = null; if (opened.getAndSet(false)) transferEnded(); if (leased.getAndSet(false)) gate.release() } }
    // The failed callback fires only while the session is active, and any exception it throws is
    // swallowed.
    private fun fault(exception: Exception): MediaTransportFailure { val info = TransportFaults.classify(exception, activeSession(), Thread.currentThread().isInterrupted); runCatching { if (activeSession()) failed(info) }; return MediaTransportFailure(info) }
}
