/*
 * Holds shared interpolator instances so that callers reuse one curve object.
 */
package org.telegram.ui.Components

import android.view.animation.Interpolator

/** Named easing curves. */
object Easings {
    @JvmField
    val easeInOutQuad: Interpolator = CubicBezierInterpolator(0.455, 0.03, 0.515, 0.955)
}
