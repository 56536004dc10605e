/*
 * Parses the JSON once at construction. On each draw it works out the frame from the time elapsed
 * since the last start or seek, and asks LottieRenderer to paint that frame into a reused bitmap,
 * rendering again only when the frame changed. While running it invalidates itself on every draw,
 * and that keeps the animation going. Without autoRepeat, reaching the end holds the last frame
 * and stops.
 */
package org.telegram.ui.Components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject
import org.telegram.messenger.ApplicationLoader

/**
 * A Lottie animation from a raw resource, drawn at [width] x [height] pixels. Its frame count,
 * frame rate and so its duration come from the JSON ("ip", "op", "fr"); the frames themselves
 * come from [LottieRenderer]. Playing runs from the current frame to the last, or round and
 * round with [autoRepeat].
 */
class RLottieDrawable(rawRes: Int, private val width: Int, private val height: Int) : Drawable(), Animatable {
    /**
     * The whole resource is read into memory on the constructing thread, and use closes the
     * stream.
     */
    private val json = ApplicationLoader.applicationContext.resources.openRawResource(rawRes).use {
        JSONObject(String(it.readBytes()))
    }
    private val frameRate = json.optDouble("fr", 60.0)
    /**
     * JSON frame numbers are offset by this value; the drawable counts from 0 and adds the offset
     * back when rendering.
     */
    private val firstFrame = json.optDouble("ip", 0.0).roundToInt()

    /**
     * Never below 1, so the last index and the modulo below never work on 0; for example, ip 0, op
     * 90 and fr 30 give 90 frames and a duration of 3000 ms.
     */
    val framesCount = max(1, json.optDouble("op", 0.0).roundToInt() - firstFrame)

    /** One run, in milliseconds. */
    val duration: Long = (framesCount * 1000 / frameRate).toLong()

    var autoRepeat = false

    private var frame = 0
    private var running = false
    /**
     * The current frame is derived from the time and frame of the last start or seek, not advanced
     * on each draw, so dropped draws do not slow playback.
     */
    private var startTime = 0L
    private var startFrame = 0
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null
    /**
     * Starts at -1 so that the first draw always renders.
     */
    private var renderedFrame = -1

    val currentFrame: Int
        get() = frame

    fun setCurrentFrame(frame: Int) {
        // Clamps out-of-range frames: -5 gives 0, and framesCount + 10 gives the last frame.
        this.frame = frame.coerceIn(0, framesCount - 1)
        // Resetting the time base means a running animation continues from the new frame instead
        // of jumping to where the clock says.
        startTime = SystemClock.uptimeMillis()
        startFrame = this.frame
        invalidateSelf()
    }

    override fun start() {
        // A repeated call keeps the existing timing rather than restarting it.
        if (running) return
        running = true
        startTime = SystemClock.uptimeMillis()
        startFrame = frame
        invalidateSelf()
    }

    override fun stop() {
        // Keeps the current frame, so the next start resumes from it.
        running = false
    }

    override fun isRunning() = running

    override fun draw(canvas: Canvas) {
        if (running) {
            // For example, starting on frame 10 at 30 fps, 500 ms later gives 10 + 15 = 25.
            var next = startFrame + ((SystemClock.uptimeMillis() - startTime) * frameRate / 1000).toInt()
            if (next >= framesCount) {
                if (autoRepeat) {
                    // Wraps around to the start: 95 of 90 frames becomes 5.
                    next %= framesCount
                } else {
                    next = framesCount - 1
                    running = false
                }
            }
            frame = next
        }
        // Created on the first draw at the drawable's own pixel size, at least 1 x 1, and reused
        // for every frame.
        val image = bitmap ?: Bitmap.createBitmap(max(1, width), max(1, height), Bitmap.Config.ARGB_8888).also { bitmap = it }
        if (renderedFrame != frame) {
            // Cleared first so the renderer paints onto an empty bitmap rather than over the
            // previous frame.
            image.eraseColor(0)
            LottieRenderer.render(json, firstFrame + frame, image)
            renderedFrame = frame
        }
        // The bitmap is scaled to the bounds, so bounds that differ from width x height stretch
        // it.
        canvas.drawBitmap(image, null, bounds, paint)
        if (running) {
            // Once running turns false, the draws stop asking for further frames.
            invalidateSelf()
        }
    }

    override fun getIntrinsicWidth() = width

    override fun getIntrinsicHeight() = height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
