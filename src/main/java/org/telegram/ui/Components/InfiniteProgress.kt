/*
 * Draws an arc timed by the clock at a given centre and scale. It holds no view and invalidates
 * nothing, so the caller must keep redrawing for it to move.
 */
package org.telegram.ui.Components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.cos
import org.telegram.messenger.AndroidUtilities

/**
 * An endless spinner of the given radius: an arc that turns every 2 seconds while growing from
 * 30 to 270 degrees and back every 1.5 seconds.
 */
class InfiniteProgress(private val radius: Int) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    private var color = Color.WHITE
    private var alpha = 1f

    fun setColor(color: Int) {
        this.color = color
    }

    fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    fun draw(canvas: Canvas, cx: Float, cy: Float, scale: Float) {
        val time = SystemClock.uptimeMillis()
        val rotation = time % 2000 / 2000f * 360f
        val phase = time % 1500 / 1500f
        // The cosine eases the sweep: it is 30 at phase 0 and 30 + 240 = 270 at phase 0.5, then
        // returns to 30.
        val sweep = 30f + 240f * (0.5f - 0.5f * cos(2 * PI * phase).toFloat())
        paint.color = color
        // The factor scales the colour's own alpha: an alpha of 0x80 with a factor of 0.5 gives
        // 64.
        paint.alpha = (Color.alpha(color) * alpha.coerceIn(0f, 1f)).toInt()
        paint.strokeWidth = AndroidUtilities.dp(2f) * scale
        val r = radius * scale
        rect.set(cx - r, cy - r, cx + r, cy + r)
        // The arc is centred on the rotation angle, so it grows and shrinks at both ends.
        canvas.drawArc(rect, rotation - sweep / 2f, sweep, false, paint)
    }
}
