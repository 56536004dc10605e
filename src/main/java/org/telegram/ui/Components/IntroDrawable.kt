/*
 * Shows one of several resource images, chosen by a fractional position, and fits it centred in
 * the bounds with its aspect ratio kept.
 */
package org.telegram.ui.Components

import android.graphics.Canvas
import android.graphics.Rect

import kotlin.math.abs
import kotlin.math.roundToInt

import org.telegram.messenger.ApplicationLoader

class IntroDrawable(vararg images: Int) : WrapperDrawable() {
    /**
     * At least one id is required, since the first image becomes the initial wrapped drawable.
     */
    private val images = images
        .map { ApplicationLoader.applicationContext.resources.getDrawable(it).mutate() }
    
    private var position = 0f
    private var alpha = 255

    init {
        drawable = this.images.first()
    }

    fun setPosition(position: Float) {
        this.position = position
        // Rounding picks the nearest image, so position must round to an index inside the list.
        // The current colour filter is carried over to the newly wrapped image.
        val image = images[position.roundToInt()]
        if (drawable != image) {
            image.colorFilter = drawable.colorFilter
            drawable = image
        }
        invalidateSelf()
    }

    override fun setWrappedBounds(bounds: Rect, changed: Boolean) {
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        // Example: bounds of 200 by 100 with a 50 by 50 image give scale 2, and the resulting 100
        // by 100 image is offset 50 to the right.
        val scale = minOf(bounds.width() / intrinsicWidth.toFloat(), bounds.height() / intrinsicHeight.toFloat())
        val width = (intrinsicWidth * scale).roundToInt()
        val height = (intrinsicHeight * scale).roundToInt()
        val left = bounds.left + (bounds.width() - width) / 2
        val top = bounds.top + (bounds.height() - height) / 2

        drawable.setBounds(left, top, left + width, top + height)
    }

    // Fades out towards the midpoint between two images.
    override fun draw(canvas: Canvas) {
        // Position 1.25 rounds to 1 and gives half the alpha; 1.5 rounds to 2 and gives zero.
        drawable.alpha = (this.alpha * (1f - abs(position.roundToInt() - position) * 2f)).roundToInt()
        super.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha() = alpha

    /**
     * A value of -1 reports that the drawable has no intrinsic size.
     */
    override fun getIntrinsicHeight() = -1
    override fun getIntrinsicWidth() = -1
}
