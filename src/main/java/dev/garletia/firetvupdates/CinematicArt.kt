/*
 * Draws an animated logo scene onto a View by asking CinematicTimeline for a frame at elapsed and
 * layering on each draw a ray backdrop, a glow halo, back particles, a perspective-warped logo
 * with a clipped light sweep, a wiping name image and front particles. onSizeChanged must run
 * before drawing, because it lays out the gp and name rectangles that every layer uses. Each
 * draw's time goes to the quality guard, whose detail level picks FULL or LITE paths. A
 * RuntimeException or a guard abort latches failed, after which onDraw draws nothing.
 */
package dev.garletia.firetvupdates

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class CinematicArt(activity: Activity) : View(activity) {
    /**
     * Nullable so release can detach the assets; once null, drawScene stops after clearing the
     * background.
     */
    private var assets: CinematicAssets? = CinematicAssets(activity)
    private val particles = CinematicParticles()
    private val quality = CinematicQualityGuard()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val core = Paint(Paint.ANTI_ALIAS_FLAG)
    private val light = Paint(Paint.ANTI_ALIAS_FLAG)
    private val matrix = Matrix()
    private val shaderMatrix = Matrix()
    /**
     * Corners of the 720×650 logo bitmap in the order top-left, top-right, bottom-right,
     * bottom-left; to receives the warped corners in the same order each frame.
     */
    private val from = floatArrayOf(0f, 0f, 720f, 0f, 720f, 650f, 0f, 650f)
    private val to = FloatArray(8)
    /**
     * Reused across frames so drawing allocates nothing; gp and name come from onSizeChanged,
     * sprite is reset for each particle and glow.
     */
    private val gp = RectF(); private val name = RectF(); private val sprite = RectF(); private val full = RectF()
    /**
     * Polygons are in logo-bitmap coordinates; EVEN_ODD makes nested polygons cut holes in the
     * sweep clip.
     */
    private val path = Path().apply {
        fillType = Path.FillType.EVEN_ODD
        CinematicGeometry.PATHS.forEach { poly ->
            moveTo(poly[0], poly[1])
            for (i in 2 until poly.size step 2) lineTo(poly[i], poly[i + 1])
            close()
        }
    }
    /**
     * Set by the caller and passed to the timeline and particle positions; the view never advances
     * it itself.
     */
    var elapsed = 0L
    /**
     * One-way latch: nothing in this class resets it to false.
     */
    var failed = false
        private set

    init {
        // Diagonal band over 340×140 with its bright core between stops .42 and .52; the end
        // colours are transparent, so CLAMP leaves everything outside the band unlit.
        light.shader = LinearGradient(0f, 0f, 340f, 140f, intArrayOf(
            Color.TRANSPARENT, Color.argb(48, 255, 215, 132),
            Color.argb(225, 255, 248, 217), Color.TRANSPARENT), floatArrayOf(0f, .42f, .52f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero-sized layout keeps the previous rectangles.
        if (w <= 0 || h <= 0) return
        // Logo width is the smaller of 38% of view width and the width giving a height of 62% of
        // view height at 720:650; at 1920×1080 that is min(729.6, 741.7) = 729.6, so height 658.6,
        // centred at y 399.6.
        val size = minOf(w * .38f, h * .62f * 720f / 650f)
        val height = size * 650f / 720f
        gp.set(w / 2f - size / 2f, h * .37f - height / 2f, w / 2f + size / 2f, h * .37f + height / 2f)
        // Name keeps the 960:300 aspect at 38% of width, centred at 79% height; 1920 wide gives
        // 729.6×228.
        val textWidth = w * .38f
        val textHeight = textWidth * 300f / 960f
        name.set(w / 2f - textWidth / 2f, h * .79f - textHeight / 2f, w / 2f + textWidth / 2f, h * .79f + textHeight / 2f)
        full.set(0f, 0f, w.toFloat(), h.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (failed) return
        val started = System.nanoTime()
        // Only RuntimeException is caught, including a failed check during warping; the frame
        // becomes plain background and later frames are skipped.
        try { drawScene(canvas) } catch (_: RuntimeException) {
            failed = true; canvas.drawColor(Color.rgb(3, 9, 18))
        } finally {
            // Recorded even after a failure, in whole milliseconds truncated by integer division.
            quality.record((System.nanoTime() - started) / 1_000_000L)
            if (quality.aborted) failed = true
        }
    }

    /**
     * Alpha is 0..1, skipped at zero or below and clamped above; this mutates the shared paint's
     * alpha, so later users set their own.
     */
    private fun bitmap(canvas: Canvas, image: Bitmap, target: RectF, alpha: Float) {
        if (alpha <= 0f) return
        paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        canvas.drawBitmap(image, null, target, paint)
    }

    private fun drawParticles(canvas: Canvas, a: CinematicAssets, f: CinematicFrame, front: Boolean) {
        for (i in 0 until particles.count) {
            // Indices divisible by 3 draw in the front pass and the rest in the back pass, so each
            // particle draws exactly once across the two calls.
            if ((i % 3 == 0) != front) continue
            // Fragments are placed relative to the logo rectangle, dust relative to the whole
            // view.
            val fragment = i < CinematicTimeline.FRAGMENTS
            // LITE keeps only fragment indices below 48.
            if (quality.detail == CinematicDetail.LITE && (!fragment || i >= 48)) continue
            val surface = if (fragment) f.fragments else f.dust * .60f
            val alpha = surface * particles.perspective(particles.z(i, f))
            if (alpha <= .005f) continue
            val x = if (fragment) gp.centerX() + particles.x(i, f, elapsed) * gp.width() else width * (.5f + particles.x(i, f, elapsed))
            val y = if (fragment) gp.centerY() + particles.y(i, f, elapsed) * gp.height() else height * (.44f + particles.y(i, f, elapsed))
            // Scaled by view width against 1280, clamped to .5–2; a 1920-wide view gives 1.5.
            val radius = particles.radius[i] * particles.perspective(particles.z(i, f)) * (width / 1280f).coerceIn(.5f, 2f)
            // Glow half-size is 4.5× the radius for fragments and 6× for dust.
            val glowSize = (if (fragment) 4.5f else 6f) * radius
            sprite.set(x - glowSize, y - glowSize, x + glowSize, y + glowSize)
            bitmap(canvas, a.glow, sprite, alpha * .65f)
            core.color = if (i % 4 == 0) Color.rgb(255, 246, 207) else Color.rgb(246, 203, 109)
            core.alpha = (alpha * 230).toInt()
            canvas.drawCircle(x, y, radius, core)
        }
    }

    private fun drawScene(canvas: Canvas) {
        canvas.drawColor(Color.rgb(3, 9, 18))
        val a = assets ?: return
        val f = CinematicTimeline.frame(elapsed)
        // Full-screen rays draw only at FULL detail.
        if (quality.detail == CinematicDetail.FULL) bitmap(canvas, a.rays, full, f.volume)
        // Halo rectangle is 1.6× the logo rectangle in each dimension, sharing its centre.
        sprite.set(gp.centerX() - gp.width() * .80f, gp.centerY() - gp.height() * .80f, gp.centerX() + gp.width() * .80f, gp.centerY() + gp.height() * .80f)
        if (quality.detail == CinematicDetail.FULL) bitmap(canvas, a.glow, sprite, f.logo * .15f)
        drawParticles(canvas, a, f, false)
        if (f.logo > 0f) {
            // LITE draws the logo flat in its rectangle and skips the warp and the light sweep.
            if (quality.detail == CinematicDetail.LITE) {
                bitmap(canvas, a.gp, gp, f.logo)
            } else {
                val w = gp.width() * f.scale / 2f; val h = gp.height() * f.scale / 2f; val cx = gp.centerX(); val cy = gp.centerY()
                // Top-left and bottom-right corners move down by stereo, the others up, so the
                // left edge shrinks by 2·stereo and the right grows by it; positive tilt makes the
                // right side taller.
                val stereo = h * .07f * f.tilt
                to[0] = cx - w; to[1] = cy - h + stereo; to[2] = cx + w; to[3] = cy - h - stereo
                to[4] = cx + w; to[5] = cy + h + stereo; to[6] = cx - w; to[7] = cy + h - stereo
                // check throws IllegalStateException, which onDraw catches as a failure.
                check(matrix.setPolyToPoly(from, 0, to, 0, 4))
                // After concat, drawing uses logo-bitmap coordinates of 0..720 by 0..650.
                val save = canvas.save(); canvas.concat(matrix)
                paint.alpha = (f.logo * 255).toInt(); canvas.drawBitmap(a.gp, 0f, 0f, paint)
                if (f.sweepPower > .005f) {
                    // Clipping to the polygons confines the sweep to the logo shapes.
                    val clip = canvas.save(); canvas.clipPath(path)
                    // Sweep 0 shifts the band to x −400 and sweep 1 to 900, carrying it across the
                    // 720-wide logo.
                    shaderMatrix.setTranslate(-400 + f.sweep * 1300, -30f); light.shader?.setLocalMatrix(shaderMatrix)
                    light.alpha = (f.sweepPower * .72f * 255).toInt(); canvas.drawRect(0f, 0f, 720f, 650f, light)
                    canvas.restoreToCount(clip)
                }
                canvas.restoreToCount(save)
            }
        }
        if (f.name > 0f && f.reveal > 0f) {
            // Clip width grows with reveal, so reveal .5 shows the left half of the name.
            val clip = canvas.save(); canvas.clipRect(name.left, name.top, name.left + name.width() * f.reveal, name.bottom)
            bitmap(canvas, a.name, name, f.name); canvas.restoreToCount(clip)
        }
        drawParticles(canvas, a, f, true)
    }

    fun release() { assets?.release(); assets = null }
}
