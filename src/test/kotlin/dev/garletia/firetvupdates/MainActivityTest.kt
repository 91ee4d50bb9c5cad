/*
 * Robolectric tests that drive MainActivity on a landscape 960×540 TV configuration through
 * TvRemote. Each test launches the activity, moves the main looper clock, clicks views found by
 * tag or presses remote keys, and then asserts on the visible texts TvRemote collects, where the
 * focused one carries a "▶ " prefix. The home() helper idles past CinematicTimeline.HARD_LIMIT_MS,
 * so every test that uses it starts after the opening has handed over. The tests cover the opening
 * and reduced motion, the content of each area, back navigation across a recreated activity, and
 * the settings paths to the lab, updates and activation.
 */
package dev.garletia.firetvupdates

import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {
    /**
     * Idles for the whole hard limit, so later clicks reach home rather than the opening.
     */
    private fun home() = TvRemote.launch(MainActivity::class.java).also { TvRemote.idle(Duration.ofMillis(CinematicTimeline.HARD_LIMIT_MS)) }

    /**
     * Clicks a view by tag and then idles 50 ms, so work the click posts runs before the
     * assertion. A tag that is absent fails the test at performClick.
     */
    private fun MainActivity.click(tag: String) {
        window.decorView.findViewWithTag<View>(tag).performClick()
        TvRemote.idle(Duration.ofMillis(50))
    }

    private fun MainActivity.shows(text: String) = TvRemote.texts(this).any { text in it }

    @Test
    fun openingHandsOverToHomeOnceAndAKeyCutsItShort() {
        val controller = TvRemote.launch(MainActivity::class.java)
        TvRemote.idle(Duration.ofMillis(1_000))
        // One second in, the opening is still on screen, because the LIVE tab does not exist yet.
        assertTrue(controller.get().window.decorView.findViewWithTag<View>("tab:LIVE") == null)
        // A centre key skips the opening, and the news channel schedule appears at once.
        TvRemote.press(controller.get(), "DPAD_CENTER")
        assertTrue(controller.get().shows("Programação · GP Notícias"))
        TvRemote.idle(Duration.ofMillis(CinematicTimeline.HARD_LIMIT_MS))
        assertTrue(controller.get().shows("▶ Todos"))
        // D-pad focus follows TvFocusGraph's rows: category row, tabs above it, channels below.
        listOf("DPAD_UP" to "▶ TV ao Vivo", "DPAD_RIGHT" to "▶ Jogos", "DPAD_DOWN" to "▶ Informação", "DPAD_DOWN" to "▶ E · GP Esportes").forEach { (key, focused) ->
            TvRemote.press(controller.get(), key)
            // The expected text is also the failure message, so a failure names the step where
            // focus went elsewhere.
            assertTrue(focused, controller.get().shows(focused))
        }
        assertTrue(home().get().shows("18:00–19:00   Panorama Informação"))
        // Reduced motion: the still frame for REDUCED_MS only.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val reduced = TvRemote.launch(MainActivity::class.java)
        // Waits only REDUCED_MS plus two frames, so home must follow the still frame rather than
        // the full timeline.
        TvRemote.idle(Duration.ofMillis(CinematicTimeline.REDUCED_MS + 2 * CinematicTimeline.FRAME_MS))
        assertTrue(reduced.get().shows("Programação · GP Notícias"))
    }

    @Test
    fun eachAreaShowsItsContentAfterItsTab() {
        val activity = home().get()
        activity.click("channel:esportes")
        assertTrue(activity.shows("Programação · GP Esportes"))
        activity.click("tab:GAMES"); activity.click("day:2026-10-30")
        // The day tag selects one date, and that day's match and the standings line must both
        // appear.
        assertTrue(activity.shows("20:30 · Porto Norte x Estrela Azul") && activity.shows("1. Aurora FC · 5 jogos · 13 pontos"))
        activity.click("tab:HIGHLIGHTS")
        assertTrue(activity.shows("Aurora FC 2 x 1 Porto Norte"))
        mapOf("FILMS" to "Além da Órbita", "SERIES" to "Passagem Noturna", "KIDS" to "Correio das Nuvens", "ANIME" to "Jardins do Céu").forEach { (area, title) ->
            activity.click("tab:$area")
            assertTrue(area, activity.shows(title))
        }
        activity.click("cat:Fantasia"); activity.click("title:a.jardins")
        // A category click and then a title click open its detail line, together with the note
        // that there is no video.
        assertTrue(activity.shows("Fantasia · 2026 · 25 min") && activity.shows("não há vídeo"))
        TvRemote.press(activity, "BACK")
        // BACK closes the detail, because the list title returns and the "25 min" line is gone.
        assertTrue(activity.shows("Ponte das Estrelas") && !activity.shows("25 min"))
        activity.click("tab:EXPLORE")
        val field = activity.window.decorView.findViewWithTag<EditText>("explore:field")
        // onEditorAction submits the search. The uppercase, unaccented "ORBITA" still finds "Além
        // da Órbita" and excludes the other title.
        field.setText("ORBITA"); field.onEditorAction(0)
        assertTrue(activity.shows("Além da Órbita") && !activity.shows("Atlas do Infinito"))
        activity.window.decorView.findViewWithTag<EditText>("explore:field").apply { setText("nada assim"); onEditorAction(0) }
        assertTrue(activity.shows("Nenhum título encontrado"))
    }

    @Test
    fun backWalksTheRoutesAndARecreatedActivityKeepsItsPlace() {
        var controller = home()
        controller.get().click("tab:KIDS"); controller.get().click("aux:SETTINGS"); controller.get().click("settings:lab")
        val state = Bundle()
        // Saves the state into a bundle and destroys the activity, so the relaunch below must
        // rebuild the route stack from that bundle alone.
        controller.saveInstanceState(state).pause().stop().destroy()
        controller = TvRemote.launch(MainActivity::class.java, state = state)
        val activity = controller.get()
        assertTrue(activity.shows("Laboratório · amostras técnicas autorizadas"))
        // Three BACK presses retrace the routes: from the lab to settings (the version line), then
        // to the KIDS area, then to home.
        listOf("Versão ${BuildConfig.VERSION_NAME}", "Correio das Nuvens", "Programação · GP Notícias").forEach {
            TvRemote.press(activity, "BACK")
            assertTrue(it, activity.shows(it))
        }
        // Picking a category adds no back step, so one BACK from the FILMS category returns
        // straight to home.
        activity.click("tab:FILMS"); activity.click("cat:Aventura")
        TvRemote.press(activity, "BACK")
        assertTrue(activity.shows("Programação · GP Notícias"))
        assertFalse(activity.isFinishing)
        // BACK at the home root finishes the activity.
        TvRemote.press(activity, "BACK")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsLeadToTheLabUpdatesAndActivation() {
        val activity = home().get()
        activity.click("aux:SETTINGS")
        // The version text must match BuildConfig.VERSION_NAME for this build.
        assertTrue(activity.shows("Versão 0.12.0-interface-tv-homologacao"))
        activity.click("settings:lab"); activity.click("sample:test.dash")
        // The lab sample does not play inline. It starts PlaybackActivity with the sample id as
        // the "sampleId" extra.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component?.className)
        assertEquals("test.dash", started.getStringExtra("sampleId"))
        activity.click("aux:SETTINGS"); activity.click("settings:updates")
        // The updates screen shows the signer error and offers no "Verificar" action.
        assertTrue(activity.shows(UpdateMessages.error(UpdateError.SIGNER)) && !activity.shows("Verificar"))
        activity.click("aux:ACTIVATION")
        assertTrue(activity.shows(DemoLibrary.CODE) && activity.shows(DemoLibrary.QR_TEXT))
    }
}
