/*
 * Loads four drawable bitmaps at construction and checks each against its expected pixel size and
 * a shared byte budget both before and after decoding. Any failed check throws
 * IllegalStateException out of the constructor. decode reads the bounds first, so a resource of
 * the wrong size is rejected before any pixels are allocated.
 */
package dev.garletia.firetvupdates

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

class CinematicAssets(activity: Activity) {
    private val resources: Resources = activity.resources
    private val loaded = mutableListOf<Bitmap>()
    private val budget = CinematicBitmapBudget()
    val gp = decode(R.drawable.gp113_metal_gp, 720, 650)
    val name = decode(R.drawable.gp113_metal_name, 960, 300)
    val rays = decode(R.drawable.gp113_rays, 256, 144)
    val glow = decode(R.drawable.gp113_glow, 128, 128)

    val decodedBytes: Long get() = budget.bytes()

    private fun decode(id: Int, width: Int, height: Int): Bitmap {
        // inScaled false stops density scaling, so the checks compare raw resource pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true; inScaled = false }
        BitmapFactory.decodeResource(resources, id, bounds)
        check(bounds.outWidth == width && bounds.outHeight == height && budget.permits(width, height))
        val options = BitmapFactory.Options().apply {
            inScaled = false; inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = checkNotNull(BitmapFactory.decodeResource(resources, id, options))
        check(budget.commit(bitmap.width, bitmap.height, bitmap.allocationByteCount.toLong()))
        loaded += bitmap
        return bitmap
    }

    fun release() { loaded.clear() }
}
