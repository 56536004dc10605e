/*
 * Builds a rectangular cursor drawable from the stored colour, width and height and installs it as
 * the text cursor. Each setter stores its value and rebuilds the drawable, so the settings can be
 * applied in any order.
 */
package org.telegram.ui.Components

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.EditText
import org.telegram.messenger.AndroidUtilities

/**
 * An EditText whose cursor has a set colour, width and height, centred on the line (from API 29,
 * where the cursor drawable can be set; older systems keep their own cursor).
 */
open class EditTextBoldCursor(context: Context) : EditText(context) {
    private var cursorColor = 0
    private var cursorSize = 0
    /**
     * In dp; converted to pixels each time the drawable is rebuilt.
     */
    private var cursorWidth = 2f

    fun setCursorColor(color: Int) {
        cursorColor = color
        updateCursor()
    }

    /** The cursor's height in pixels; 0 fills the line. */
    fun setCursorSize(size: Int) {
        cursorSize = size
        updateCursor()
    }

    /** The cursor's width in dp. */
    fun setCursorWidth(width: Float) {
        cursorWidth = width
        updateCursor()
    }

    private fun updateCursor() {
        // On API 28 and below the setters only store their values.
        if (Build.VERSION.SDK_INT >= 29) {
            textCursorDrawable = CursorDrawable(cursorColor, AndroidUtilities.dp(cursorWidth), cursorSize)
        }
    }

    private class CursorDrawable(color: Int, private val width: Int, private val height: Int) : Drawable() {
        private val paint = Paint().apply { this.color = color }

        override fun draw(canvas: Canvas) {
            // The bar is capped at the line's height: a size of 40 px on a 30 px line draws 30 px,
            // and 0 draws the full line.
            val h = if (height > 0) minOf(height, bounds.height()) else bounds.height()
            // Centres the bar vertically: a 20 px bar in bounds 0..30 starts at 15 - 10 = 5.
            val top = bounds.centerY() - h / 2f
            canvas.drawRect(bounds.left.toFloat(), top, (bounds.left + width).toFloat(), top + h, paint)
        }

        override fun getIntrinsicWidth() = width

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
