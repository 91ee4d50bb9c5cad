package dev.garletia.firetvupdates

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewRootImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Path
import java.time.Duration

/**
 * The app's start under Robolectric, not a test (the normal run leaves it out): launches the
 * launcher activity the manifest declares, lets the opening run to home, then presses the remote
 * keys given in -Dkeys (and with -Dorigin, the stand-in origin serving that folder), printing the visible texts and writing target/screens/NN-KEY.png after
 * each step. It plays the host: activities the app starts are started, and a finished one returns.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    private val stack = ArrayDeque<Pair<ActivityController<out Activity>, Intent>>()

    @Test
    fun start() {
        // -Dorigin=FOLDER starts the stand-in origin (stubs/StaticOrigin.java) for the fixed hosts.
        val origin = System.getProperty("origin")?.let { StaticOrigin.start(Path.of(it), 443, Path.of(System.getProperty("stub.origin.keystore"))) }
        try { run() } finally { origin?.stop(0) }
    }

    private fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        open(launch.setClassName(info.packageName, info.name))
        show("00-abertura", Duration.ofMillis(1_500))
        show("01-inicio", Duration.ofMillis(CinematicTimeline.HARD_LIMIT_MS))
        System.getProperty("keys").orEmpty().split(' ', ',').filter { it.isNotBlank() }.forEachIndexed { index, key ->
            TvRemote.press(top(), key.uppercase())
            show("%02d-%s".format(index + 2, key.uppercase()), Duration.ofMillis(wait()))
            if (stack.isEmpty()) return
        }
    }

    /** The window keys go to: a dialog the app shows (focused, as the system would), else the top activity's. */
    private fun top(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?.also { if (!it.hasWindowFocus()) (it.parent as ViewRootImpl).windowFocusChanged(true) }
        ?: stack.last().first.get().window.decorView

    private fun wait() = System.getProperty("waitMs")?.toLong() ?: 700L

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        stack.lastOrNull()?.first?.windowFocusChanged(false)?.pause()?.stop()
        stack += TvRemote.launch(Class.forName(intent.component!!.className) as Class<Activity>, intent) to intent
    }

    private fun show(name: String, time: Duration) {
        TvRemote.idle(time)
        shadowOf(stack.last().first.get()).nextStartedActivityForResult?.let { open(it.intent); TvRemote.idle(time) }
        if (stack.last().first.get().isFinishing) {
            val (finished, started) = stack.removeLast()
            finished.pause().stop().destroy()
            val previous = stack.lastOrNull()?.first ?: run { println("== $name: o app foi encerrado"); return }
            shadowOf(previous.get()).receiveResult(started, Activity.RESULT_CANCELED, null)
            previous.restart().resume().windowFocusChanged(true)
            TvRemote.idle(time)
        }
        val window = top()
        val activity = stack.last().first.get()
        println("== $name (${activity.javaClass.simpleName}${if (window === activity.window.decorView) "" else ", diálogo"})")
        TvRemote.texts(window).forEach { println("   $it") }
        val file = File("target/screens/$name.png")
        TvRemote.screenshot(window, file)
        println("   captura: $file")
    }
}
