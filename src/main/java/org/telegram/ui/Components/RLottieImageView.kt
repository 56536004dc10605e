/*
 * Tracks whether the current image is a Lottie drawable by overriding both image setters. As a
 * result, playAnimation has something to start only after setAnimation, or after setImageDrawable
 * with an RLottieDrawable.
 */
package org.telegram.ui.Components

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import org.telegram.messenger.AndroidUtilities

/** An ImageView that can show a Lottie animation ([animatedDrawable]) and play it. */
class RLottieImageView(context: Context) : ImageView(context) {

    /** The animation shown, null while a plain image is. */
    var animatedDrawable: RLottieDrawable? = null
        private set

    /** Shows the animation of a raw resource at [width] x [height] dp, on its first frame. */
    fun setAnimation(resId: Int, width: Int, height: Int) {
        // Sizes are converted from dp here, because the drawable works in pixels; it starts
        // stopped, so playAnimation is still needed.
        setImageDrawable(RLottieDrawable(resId, AndroidUtilities.dp(width.toFloat()), AndroidUtilities.dp(height.toFloat())))
    }

    fun playAnimation() {
        animatedDrawable?.start()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Any other drawable, or null, clears the animation.
        animatedDrawable = drawable as? RLottieDrawable
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        // A resource image replaces any animation.
        animatedDrawable = null
    }
}
