/*
 * Paints a moving gradient shimmer and hands the paint to a custom delegate, which decides which
 * shapes to fill; without a delegate nothing is drawn. Each draw reads the two theme colours and
 * lets the delegate adjust them. It rebuilds the gradient only when a colour has changed, shifts
 * it by the clock, and invalidates to draw again.
 */
package org.telegram.ui.Components

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

/**
 * A loading placeholder: its custom delegate draws its shapes with a paint whose shimmer, a band
 * of the second colour over the first, sweeps across the view once a second.
 */
class FlickerLoadingView(context: Context, private val resourcesProvider: Theme.ResourcesProvider?) : View(context) {

    interface CustomDelegate {
        /** May change the two shimmer colours in place. */
        fun updateColors(colors: IntArray)
        fun draw(view: View, canvas: Canvas, paint: Paint)
        /** The shimmer band's width in dp. */
        fun getSize(): Int
        fun isHorizontal(): Boolean
    }

    private var colorKey1 = Theme.key_windowBackgroundWhite
    private var colorKey2 = Theme.key_windowBackgroundGray
    private var customDelegate: CustomDelegate? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val colors = IntArray(2)
    /**
     * Holds first, second, first, so the band fades in and out over the base colour; it also
     * serves as the cache key for rebuilding the shader.
     */
    private val gradientColors = IntArray(3)
    private val matrix = Matrix()

    /** The background and shimmer keys; the third key (separators of built-in rows) is unused. */
    fun setColors(key1: Int, key2: Int, @Suppress("UNUSED_PARAMETER") key3: Int) {
        colorKey1 = key1
        colorKey2 = key2
        invalidate()
    }

    fun setViewCustom(delegate: CustomDelegate?) {
        customDelegate = delegate
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val delegate = customDelegate ?: return
        colors[0] = Theme.getColor(colorKey1, resourcesProvider)
        colors[1] = Theme.getColor(colorKey2, resourcesProvider)
        delegate.updateColors(colors)
        val horizontal = delegate.isHorizontal()
        val size = AndroidUtilities.dp(delegate.getSize().toFloat()).toFloat()
        // Rebuilding only when a colour changes avoids creating a new LinearGradient every frame.
        if (gradientColors[0] != colors[0] || gradientColors[1] != colors[1] || paint.shader == null) {
            gradientColors[0] = colors[0]
            gradientColors[1] = colors[1]
            gradientColors[2] = colors[0]
            // The gradient spans one band width along x or y; CLAMP extends its end colour, the
            // first colour, outside the band.
            paint.shader = LinearGradient(0f, 0f, if (horizontal) size else 0f, if (horizontal) 0f else size, gradientColors, null, Shader.TileMode.CLAMP)
        }
        val extent = (if (horizontal) width else height) + size
        // Sweeps from -size to the far edge each second: on a 300 px wide view with a 100 px band,
        // the offset at 500 ms is 0.5 * 400 - 100 = 100.
        val offset = SystemClock.uptimeMillis() % 1000 / 1000f * extent - size
        matrix.setTranslate(if (horizontal) offset else 0f, if (horizontal) 0f else offset)
        paint.shader.setLocalMatrix(matrix)
        delegate.draw(this, canvas, paint)
        // Invalidates on every draw, so the shimmer keeps moving while a delegate is set.
        invalidate()
    }
}
