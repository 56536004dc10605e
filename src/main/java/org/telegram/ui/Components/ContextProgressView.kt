/*
 * Draws a quarter arc spinning over a full ring. It keeps itself animating by invalidating on
 * every draw, and it advances the angle by elapsed clock time, so the speed does not depend on the
 * frame rate.
 */
package org.telegram.ui.Components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

/** A small spinner: an arc turning once a second over a ring. */
class ContextProgressView(context: Context, colorType: Int) : View(context) {
    private val innerKey: Int
    private val outerKey: Int
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var angle = 0f
    /**
     * Zero until the first drawn frame, which only records the time, so the first step is not
     * measured from zero.
     */
    private var lastUpdateTime = 0L

    init {
        // Colour type 1, the only one used here, is a light arc over a pale ring.
        require(colorType == 1) { "unknown colour type $colorType" }
        innerKey = Theme.key_contextProgressInner2
        outerKey = Theme.key_contextProgressOuter2
        for (paint in arrayOf(innerPaint, outerPaint)) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = AndroidUtilities.dp(2f).toFloat()
            paint.strokeCap = Paint.Cap.ROUND
        }
        updateColors()
    }

    fun updateColors() {
        innerPaint.color = Theme.getColor(innerKey)
        outerPaint.color = Theme.getColor(outerKey)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Returning here also skips invalidate, so a hidden view stops redrawing; the large step
        // taken when it shows again wraps modulo 360.
        if (visibility != VISIBLE) return
        val now = SystemClock.uptimeMillis()
        if (lastUpdateTime != 0L) {
            // A 16 ms frame adds 360 * 16 / 1000 = 5.76 degrees, and a 2.5 s gap adds 900, which
            // the modulo brings to 180.
            angle = (angle + 360f * (now - lastUpdateTime) / 1000f) % 360f
        }
        lastUpdateTime = now
        val radius = AndroidUtilities.dp(9f).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawCircle(cx, cy, radius, innerPaint)
        // Canvas angles start at three o'clock, so subtracting 90 starts the arc at twelve.
        canvas.drawArc(rect, angle - 90f, 90f, false, outerPaint)
        invalidate()
    }
}
