/*
 * Robolectric tests for PlaybackActivity and SampleDataSource. serve() starts a local HTTPS
 * server, StaticOrigin, on port 443 for the files under stubs/origin, using the keystore path from
 * the stub.origin.keystore property; @After stops it. The player loads on real threads, so
 * waitUntil polls a condition while it advances the main looper. status() picks the playback
 * status line out of the visible texts. The tests cover a full and a ranged read, retry exhaustion
 * with its saved session file, and switching samples with keys.
 */
package dev.garletia.firetvupdates

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import android.net.Uri
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Path
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackActivityTest {
    /**
     * Set only by serve(), so stop() does nothing in tests that never start the server.
     */
    private var origin: HttpsServer? = null

    @After
    fun stop() { origin?.stop(0) }

    private fun serve() { origin = StaticOrigin.start(Path.of("stubs/origin"), 443, Path.of(System.getProperty("stub.origin.keystore"))) }

    private fun launch(id: String) = TvRemote.launch(PlaybackActivity::class.java, Intent().putExtra("sampleId", id))

    /** The player's loads run on real threads; the main looper's clock is moved in steps beside them. */
    private fun waitUntil(seconds: Int, done: () -> Boolean): Boolean {
        // Each round checks the condition, sleeps 20 ms of real time and advances the looper by
        // 250 ms. For waitUntil(5) that is 20 rounds: 5 s of looper time, but only about 0.4 s of
        // real sleep.
        repeat(seconds * 4) { if (done()) return true; Thread.sleep(20); TvRemote.idle(Duration.ofMillis(250)) }
        return done()
    }

    private fun PlaybackActivity.button(text: String) = window.decorView.findViewsWithText(text)

    /**
     * Collects the views whose text matches and returns the first Button among them. It throws
     * NoSuchElementException if there is none.
     */
    private fun View.findViewsWithText(text: String): Button =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { it is Button } as Button

    /**
     * Takes the first text that is a "·" title line for either sample, or a retry or
     * end-of-recovery message, and throws if none is shown.
     */
    private fun PlaybackActivity.status() = TvRemote.texts(this).first { " · " in it && (it.startsWith("Padrão") || it.startsWith("Tears")) || "Nova tentativa" in it || "encerrada" in it }

    @Test
    fun sampleLoadsThroughSampleDataSourceFromTheStandIn() {
        serve()
        val source = SampleDataSource()
        val url = AuthorizedSamples.find("test.hls")!!.url
        val file = File("stubs/origin/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8")
        // open returns the full file length, so an unranged request covers the whole resource.
        assertEquals(file.length(), source.open(DataSpec(Uri.parse(url))))
        val bytes = ByteArray(file.length().toInt()); var read = 0
        // A read may return fewer bytes than requested, so the loop keeps going until the buffer
        // is full.
        while (read < bytes.size) read += source.read(bytes, read, bytes.size - read)
        assertEquals(C.RESULT_END_OF_INPUT, source.read(ByteArray(1), 0, 1)); source.close()
        assertEquals(file.readText(), String(bytes))
        // Position 7 with length 10 makes open report exactly 10 bytes.
        assertEquals(10L, source.open(DataSpec.Builder().setUri(url).setPosition(7).setLength(10).build())); source.close()
        val activity = launch("test.hls").get()
        assertTrue(waitUntil(5) { activity.status().startsWith("Padrão técnico Apple · HLS") })
    }

    @Test
    fun networkFaultRetriesThenLeavesTentarNovamente() {
        // No serve() here, so every load fails and drives automatic recovery.
        val controller = launch("test.hls")
        val activity = controller.get()
        val retry = activity.button("Tentar novamente")
        // The button stays disabled while automatic retries run, and the 60 s wait (240 rounds)
        // lets them run out.
        assertFalse(retry.isEnabled)
        assertTrue(waitUntil(60) { retry.isEnabled })
        assertTrue(activity.status(), activity.status().endsWith("Recuperação automática encerrada. Use Tentar novamente."))
        // The diagnostics must show four automatic attempts and a network error count.
        assertTrue(TvRemote.texts(activity).any { "Tentativas automáticas: 4" in it && "rede:" in it })
        retry.performClick()
        assertFalse(retry.isEnabled)
        // Removes any earlier file, so the wait below passes only on a fresh write.
        val saved = File(activity.noBackupFilesDir, "gp-stability/last-session.json").apply { delete() }
        controller.pause().stop()
        // The session is written after stop, but not necessarily by the time stop returns, so the
        // test waits for the file.
        assertTrue(waitUntil(5) { saved.isFile })
        val values = dev.garletia.sandbox.device.SafeJson.parse(saved.readText())
        // The single click counts as one manual retry, and SafeJson yields integers as Long.
        assertEquals("test.hls", values["mediaId"]); assertEquals(1L, values["manualRetries"])
    }

    @Test
    fun nextAndChannelKeysWrapOverTheSamples() {
        val activity = launch("test.hls").get()
        TvRemote.idle(Duration.ofMillis(600))
        activity.button("Próxima").performClick(); TvRemote.idle(Duration.ofMillis(100))
        // Próxima moves from the HLS sample to the DASH one.
        assertTrue(activity.status().startsWith("Tears of Steel · DASH"))
        TvRemote.idle(Duration.ofMillis(600)); TvRemote.press(activity, "CHANNEL_UP")
        // From the DASH sample, CHANNEL_UP lands on the HLS sample again.
        assertTrue(activity.status().startsWith("Padrão técnico Apple · HLS"))
        TvRemote.idle(Duration.ofMillis(600)); TvRemote.press(activity, "MEDIA_STOP")
        // MEDIA_STOP finishes the playback activity.
        assertTrue(activity.isFinishing)
    }
}
