/*
 * Draws a fixed-height spacer whose top and bottom edges each carry a gradient strip; setTopBottom
 * can switch off either strip.
 */
package org.telegram.ui.Cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.View
import org.telegram.messenger.AndroidUtilities

/**
 * A 12dp gap between sections, over the parent's background: a shadow falls from the section
 * above at the top edge and one rises to the section below at the bottom edge.
 */
class ShadowSectionCell(context: Context) : View(context) {
    private var drawTop = true
    private var drawBottom = true
    private val topShadow = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x1f000000, 0))
    private val bottomShadow = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0x1f000000, 0))

    /**
     * Stores both flags and invalidates, so the change shows on the next draw without a new
     * layout.
     */
    fun setTopBottom(top: Boolean, bottom: Boolean) {
        drawTop = top
        drawBottom = bottom
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is whatever the spec gives; height is always 12dp, whatever the parent asks.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), AndroidUtilities.dp(12f))
    }

    override fun onDraw(canvas: Canvas) {
        // Both strips are 3dp, and their bounds are reset on every draw to follow the current
        // size: at 12dp high the top strip covers 0 to 3dp and the bottom one 9 to 12dp.
        val shadow = AndroidUtilities.dp(3f)
        if (drawTop) {
            topShadow.setBounds(0, 0, width, shadow)
            topShadow.draw(canvas)
        }
        if (drawBottom) {
            bottomShadow.setBounds(0, height - shadow, width, height)
            bottomShadow.draw(canvas)
        }
    }
}
