package dev.garletia.firetvupdates

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The remote and the screen under Robolectric: keys go through the window like a device's. */
internal object TvRemote {
    /** Starts an activity as the system would on a TV: set up, focused, out of touch mode. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(), state: Bundle? = null): ActivityController<T> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(type, intent)
        return (if (state == null) controller.setup() else controller.setup(state)).windowFocusChanged(true)
    }

    fun press(activity: Activity, name: String) = press(activity.window.decorView, name)

    /** A key to the window whose root view this is (an activity's or a dialog's). */
    fun press(window: View, name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Tecla desconhecida: $name" }
        val root = window.parent as ViewRootImpl
        val now = SystemClock.uptimeMillis()
        root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        idle(Duration.ofMillis(50))
        root.dispatchInputEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        idle(Duration.ofMillis(50))
    }

    fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Visible texts in screen order; the focused one is marked with ▶. */
    fun texts(activity: Activity) = texts(activity.window.decorView)

    fun texts(window: View): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: view.contentDescription?.let { "[$it]" }
            text?.let { found += (if (view.isFocused) "▶ " else "") + it.replace('\n', ' ') }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(window)
        return found
    }

    fun screenshot(decor: View, file: File) {
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
