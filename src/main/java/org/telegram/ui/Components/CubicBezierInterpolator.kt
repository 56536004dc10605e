/*
 * Maps animation time to progress along a cubic Bezier curve. getInterpolation first solves for
 * the curve parameter whose x equals the input, then returns that parameter's y. Inputs at or
 * beyond either end return 0 or 1 without solving.
 */
package org.telegram.ui.Components

import android.view.animation.Interpolator
import kotlin.math.abs

/** The timing curve through (0, 0), (x1, y1), (x2, y2), (1, 1), as in CSS. */
class CubicBezierInterpolator(
    private val x1: Double,
    private val y1: Double,
    private val x2: Double,
    private val y2: Double,
) : Interpolator {

    private fun bezier(t: Double, p1: Double, p2: Double): Double {
        val u = 1 - t
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t
    }

    /**
     * The derivative of bezier with respect to t, used as the Newton step's slope.
     */
    private fun bezierSlope(t: Double, p1: Double, p2: Double): Double {
        val u = 1 - t
        return 3 * u * u * p1 + 6 * u * t * (p2 - p1) + 3 * t * t * (1 - p2)
    }

    /** Finds the curve's parameter at [x]: Newton steps, then halving if they stall. */
    private fun solve(x: Double): Double {
        // Starting at t = x is a close guess, because the curve's x runs from 0 to 1 as t does.
        var t = x
        repeat(8) {
            val error = bezier(t, x1, x2) - x
            if (abs(error) < 1e-6) return t
            val slope = bezierSlope(t, x1, x2)
            // A near-zero slope would make the step divide by almost nothing, so the step is
            // skipped; t then stays unchanged and the loop falls through to halving.
            if (abs(slope) < 1e-6) return@repeat
            t -= error / slope
        }
        // Halving relies on x growing with t, which holds while x1 and x2 lie in [0, 1], as they
        // do in every preset below.
        var low = 0.0
        var high = 1.0
        t = x
        while (high - low > 1e-6) {
            if (bezier(t, x1, x2) < x) low = t else high = t
            t = (low + high) / 2
        }
        return t
    }

    override fun getInterpolation(input: Float): Float {
        if (input <= 0f) return 0f
        if (input >= 1f) return 1f
        return bezier(solve(input.toDouble()), y1, y2).toFloat()
    }

    companion object {
        @JvmField val DEFAULT = CubicBezierInterpolator(0.25, 0.1, 0.25, 1.0)
        @JvmField val EASE_OUT = CubicBezierInterpolator(0.0, 0.0, 0.58, 1.0)
        @JvmField val EASE_IN = CubicBezierInterpolator(0.42, 0.0, 1.0, 1.0)
        @JvmField val EASE_BOTH = CubicBezierInterpolator(0.42, 0.0, 0.58, 1.0)
        @JvmField val EASE_OUT_QUINT = CubicBezierInterpolator(0.23, 1.0, 0.32, 1.0)
    }
}
