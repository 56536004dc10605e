/*
 * Exposes a CheckBoxBase as a Drawable: the anonymous subclass forwards its invalidations to
 * invalidateSelf, bounds changes are passed on to it, and drawing is delegated to it.
 */
package org.telegram.ui.Components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

class CheckBoxDrawable(private val size: Int, resourcesProvider: Theme.ResourcesProvider?) : Drawable() {
    val base = object : CheckBoxBase(null, size, resourcesProvider) {
        // Attach once through the base implementation; later attach/detach calls are ignored.
        init { super.onAttachedToWindow() }
        override fun invalidate() = invalidateSelf()
        override fun onAttachedToWindow() {}
        override fun onDetachedFromWindow() {}
    }

    /**
     * The intrinsic size is a square of size dp.
     */
    override fun getIntrinsicWidth() = AndroidUtilities.dp(size.toFloat())
    override fun getIntrinsicHeight() = AndroidUtilities.dp(size.toFloat())

    override fun onBoundsChange(bounds: Rect) {
        // The base receives width and height as its third and fourth arguments, not right and
        // bottom.
        base.setBounds(bounds.left, bounds.top, bounds.width(), bounds.height())
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) = base.draw(canvas)

    /**
     * Alpha and colour filter are ignored, and opacity is always reported as TRANSPARENT.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(filter: ColorFilter?) {}
    override fun getOpacity() = PixelFormat.TRANSPARENT
}
