/*
 * Robolectric tests of the stability rules: RecoveryBudget back-off, PlaybackWatchdog stall
 * detection, classification of HTTP statuses and exceptions, BoundedLoadPolicy, SampleDataSource
 * refusals and StabilityMetrics output. The mutable `now` field is the clock each component
 * receives as a lambda, so a test moves time by changing it between calls. Each assertion traces
 * concrete numbers through the rule it checks.
 */
package dev.garletia.firetvupdates

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

@RunWith(RobolectricTestRunner::class)
class StabilityRulesTest {
    /**
     * JUnit creates a new instance for each test, so the clock starts at 0 in every test.
     */
    private var now = 0L
    /**
     * A network failure with no Retry-After; copies of it add a server delay.
     */
    private val network = FailureInfo(StreamFault.NETWORK)

    @Test
    fun recoveryBudgetBacksOffPerBurstAndRecoversAfterStablePlay() {
        val budget = RecoveryBudget { now }
        // A decoder fault gets no retry at all.
        assertNull(budget.reserve(FailureInfo(StreamFault.DECODER)))
        // Within one burst the delays double: 1 000, 2 000, 4 000 and then 8 000 ms.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L), (1..4).map { budget.reserve(network)!!.delayMs })
        // A fifth reservation in the same burst is refused.
        assertNull(budget.reserve(network))
        // Progress reported 60 s apart counts as stable play and opens a new burst.
        budget.progress(); now += 60_000; budget.progress()
        // The new burst takes the server's 5 000 ms as its delay.
        assertEquals(RetryStep(5_000, 1, 5), budget.reserve(network.copy(retryAfterMs = 5_000)))
        // A 31 000 ms Retry-After is refused rather than waited out.
        assertNull(budget.reserve(network.copy(retryAfterMs = 31_000)))
        // Moving the clock back by 1 ms makes the budget refuse.
        now -= 1
        assertNull(budget.reserve(network))
        // After close, reservations stay refused even as time moves on.
        budget.close(); now += 10
        assertNull(budget.reserve(network))
    }

    @Test
    fun watchdogReportsLongBufferingAndFrozenPositionsOutsideTheQuietWindow() {
        val watchdog = PlaybackWatchdog { now }
        val buffering = PlaybackObservation(true, false, true, false, 0, 0)
        // The first inspection only starts the timing. After 25 s, a quietUntil still in the
        // future suppresses the report.
        assertNull(watchdog.inspect(buffering)); now += 25_000
        assertNull(watchdog.inspect(buffering, quietUntil = now + 1))
        // Without a quiet window, the same 25 s of buffering is reported as BUFFER_WAIT.
        assertEquals(StreamFault.BUFFER_WAIT, watchdog.inspect(buffering))
        val frozen = PlaybackObservation(true, false, false, true, 500, 2_000)
        assertNull(watchdog.inspect(frozen)); now += 15_000
        // A position frozen for 15 s is reported as STALLED.
        assertEquals(StreamFault.STALLED, watchdog.inspect(frozen))
        // Dropping bufferedMs from 2 000 to 1 999 turns the same frozen state into BUFFER_WAIT.
        assertEquals(StreamFault.BUFFER_WAIT, watchdog.inspect(frozen.copy(bufferedMs = 1_999)))
        // When playback is not intended, the watchdog reports nothing, and an inspection right
        // after 30 s more also gives null.
        assertNull(watchdog.inspect(frozen.copy(intended = false))); now += 30_000
        assertNull(watchdog.inspect(frozen))
    }

    @Test
    fun httpStatusesRetryAfterAndTransportErrorsAreClassified() {
        assertEquals(listOf(StreamFault.DENIED, StreamFault.NOT_FOUND, StreamFault.SERVER, StreamFault.THROTTLED, StreamFault.POLICY),
            listOf(403, 410, 408, 429, 302).map { StabilityTuning.http(it).kind })
        // "30" gives 30 000 ms and "121" gives Long.MAX_VALUE, while a negative value, an
        // 81-character value and a word give null.
        assertEquals(listOf(30_000L, null, Long.MAX_VALUE, null, null), listOf("30", "-1", "121", "x".repeat(81), "soon").map { StabilityTuning.retryAfter(it, 0) })
        // An HTTP date 2 s after the epoch with now at 0 gives 2 000 ms. When that date has
        // already passed, the result is 0, never negative.
        assertEquals(2_000L, StabilityTuning.retryAfter("Thu, 01 Jan 1970 00:00:02 GMT", 0))
        assertEquals(0L, StabilityTuning.retryAfter("Thu, 01 Jan 1970 00:00:02 GMT", 5_000))
        // A timeout maps to NETWORK, SSL to TLS, an interrupt to CANCELLED and an unrelated
        // exception to UNKNOWN, while a wrapped MediaTransportFailure keeps its own kind.
        assertEquals(listOf(StreamFault.NETWORK, StreamFault.TLS, StreamFault.CANCELLED, StreamFault.UNKNOWN, StreamFault.THROTTLED),
            listOf(SocketTimeoutException(), SSLException("x"), InterruptedIOException(), IllegalStateException(), MediaTransportFailure(StabilityTuning.http(429)))
                .map { TransportFaults.classify(it).kind })
        // Once the session is inactive, even a timeout counts as CANCELLED.
        assertEquals(StreamFault.CANCELLED, TransportFaults.classify(SocketTimeoutException(), active = false).kind)
        val nested = PlaybackException("x", IOException(MediaTransportFailure(FailureInfo(StreamFault.SERVER, 503))), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        // player() looks through the PlaybackException and the IOException to the innermost
        // FailureInfo, keeping its 503.
        assertEquals(FailureInfo(StreamFault.SERVER, 503), PlayerFailures.player(nested))
        assertEquals(listOf(StreamFault.NETWORK, StreamFault.FORMAT, StreamFault.DECODER, StreamFault.LIVE_WINDOW, StreamFault.UNKNOWN),
            listOf(2001, 3002, 4003, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, 6000).map { PlayerFailures.player(PlaybackException("x", null, it)).kind })
        // A malformed manifest from the parser maps to FORMAT.
        assertEquals(StreamFault.FORMAT, PlayerFailures.load(ParserException.createForMalformedManifest("x", null)).kind)
    }

    @Test
    fun boundedLoadPolicySpendsTheSharedBudgetOnlyWhileActive() {
        val budget = RecoveryBudget { now }
        val metrics = StabilityMetrics("test.hls") { now }
        var active = true
        // The policy shares the budget and metrics with the tests above, and reads activity
        // through the lambda, so flipping `active` takes effect at once.
        val policy = BoundedLoadPolicy(budget, metrics, { active }) { false }
        fun info(error: IOException) = LoadErrorHandlingPolicy.LoadErrorInfo(LoadEventInfo(1, DataSpec(Uri.EMPTY), 0), MediaLoadData(C.DATA_TYPE_MEDIA), error, 1)
        // The first network load error gets the budget's first 1 000 ms step.
        assertEquals(1_000L, policy.getRetryDelayMsFor(info(MediaTransportFailure(network))))
        // DENIED gets C.TIME_UNSET, which means no retry.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(MediaTransportFailure(FailureInfo(StreamFault.DENIED)))))
        active = false
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(MediaTransportFailure(network))))
        // Only the one scheduled retry is counted: neither the denied error nor the inactive
        // session adds one.
        assertEquals(1, metrics.snapshot().retrySchedules)
    }

    @Test
    fun sampleDataSourceRefusesBeforeConnecting() {
        fun refusal(source: SampleDataSource, url: String) =
            (runCatching { source.open(DataSpec(Uri.parse(url))) }.exceptionOrNull() as MediaTransportFailure).info.kind
        // A host outside the policy is refused with POLICY before any connection.
        assertEquals(StreamFault.POLICY, refusal(SampleDataSource(), "https://cdn.example/a.ts"))
        // An inactive session is refused with CANCELLED.
        assertEquals(StreamFault.CANCELLED, refusal(SampleDataSource(activeSession = { false }), AuthorizedSamples.items[0].url))
        val full = MediaRequestGate(1).apply { acquire() }
        assertEquals(StreamFault.BUFFER_WAIT, refusal(SampleDataSource(full), AuthorizedSamples.items[0].url))
        // With the single gate slot already held, open refuses with BUFFER_WAIT and the count
        // stays at 1.
        assertEquals(1, full.count())
    }

    @Test
    fun metricsCountFaultsAndWriteTheirText() {
        val metrics = StabilityMetrics("test.dash") { now }
        // The first frame arrives 2 500 ms after the state change, which becomes "Início: 2500
        // ms".
        metrics.state(true); now += 2_500; metrics.firstFrame(); metrics.state(false)
        metrics.fault(StreamFault.NETWORK); metrics.fault(StreamFault.NETWORK); metrics.fault(StreamFault.CANCELLED)
        // Two format reports make only one quality change, since the first report does not count
        // as a change.
        metrics.retry(); metrics.playing(); metrics.format(1, 1, 1); metrics.format(2, 2, 2)
        val snapshot = metrics.snapshot()
        assertTrue(snapshot.text(), snapshot.text().startsWith("Início: 2500 ms · Interrupções: 0 · Buffer: 2s"))
        // The cancelled fault is left out of the error text and the errors map, so only "rede: 2"
        // remains.
        assertTrue(snapshot.text().endsWith("Erros: rede: 2"))
        // values() keeps this fixed key order, which the saved JSON follows.
        assertEquals(listOf("schemaVersion", "mediaId", "timeToFirstFrameMs", "interruptions", "bufferMs", "retrySchedules", "recoveries",
            "sourceSwitches", "manualRetries", "droppedFrames", "qualityChanges", "errors", "recentEvents"), snapshot.values().keys.toList())
        // After a SafeJson round trip, errors are keyed by the fault's enum name, with Long
        // counts.
        assertEquals(mapOf("NETWORK" to 2L), dev.garletia.sandbox.device.SafeJson.parse(dev.garletia.sandbox.device.SafeJson.encode(snapshot.values()))["errors"])
        assertEquals(listOf("FIRST_FRAME", "ERROR_NETWORK", "ERROR_NETWORK", "RETRY_SCHEDULED", "RECOVERED"), snapshot.recentEvents)
        assertEquals(1, snapshot.qualityChanges)
    }
}
