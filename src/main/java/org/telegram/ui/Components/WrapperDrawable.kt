/*
 * Forwards drawing, size, alpha and color filter to a replaceable inner drawable. It registers
 * itself as that drawable's callback, so the inner drawable's invalidation and scheduling requests
 * pass on through the wrapper's own callback. Subclasses change how bounds are mapped by
 * overriding setWrappedBounds. The drawable must be set before any other member is used, since
 * reading an unset lateinit property throws.
 */
package org.telegram.ui.Components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

open class WrapperDrawable : Drawable(), Drawable.Callback {
    private lateinit var drawablePrivate: Drawable

    var drawable: Drawable
        get() = drawablePrivate
        set(value) {
            // Setting the same instance again does nothing; otherwise the old drawable's callback
            // is cleared so it can no longer invalidate this wrapper.
            if (::drawablePrivate.isInitialized && drawablePrivate == value) return
            if (::drawablePrivate.isInitialized) {
                drawablePrivate.callback = null
            }
            drawablePrivate = value
            value.callback = this
            val bounds = bounds
            // Bounds are passed on only when the wrapper already has a non-empty size, with
            // fromBoundsChange false so subclasses can tell this case apart.
            if (bounds.width() > 0 && bounds.height() > 0) {
                setWrappedBounds(bounds, false)
            }
            invalidateSelf()
        }

    override fun getIntrinsicWidth(): Int {
        return drawable.intrinsicWidth
    }

    override fun getIntrinsicHeight(): Int {
        return drawable.intrinsicHeight
    }

    override fun onBoundsChange(bounds: Rect) {
        setWrappedBounds(bounds, true)
        invalidateSelf()
    }

    protected open fun setWrappedBounds(bounds: Rect, fromBoundsChange: Boolean) {
        drawable.bounds = bounds
    }

    override fun invalidateDrawable(who: Drawable) {
        // Requests from any drawable other than the current one, such as one already replaced, are
        // dropped.
        if (who != drawable) return
        invalidateSelf()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, whenMillis: Long) {
        if (who != drawable) return
        scheduleSelf(what, whenMillis)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        if (who != drawable) return
        unscheduleSelf(what)
    }

    override fun draw(canvas: Canvas) {
        drawable.draw(canvas)
    }

    override fun getAlpha(): Int {
        return drawable.alpha
    }

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun getColorFilter(): ColorFilter? {
        return drawable.colorFilter
    }

    override fun setColorFilter(filter: ColorFilter?) {
        drawable.colorFilter = filter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // Always reports TRANSPARENT, whatever the inner drawable's own opacity is.
        return PixelFormat.TRANSPARENT
    }
}
