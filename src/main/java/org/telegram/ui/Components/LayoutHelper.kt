/*
 * Builds FrameLayout and LinearLayout params from sizes and margins given in dp. The public
 * overloads convert their arguments and funnel into one constructor call per layout type. Only
 * getSize and the margin conversion decide the pixel values.
 */
package org.telegram.ui.Components

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.telegram.messenger.AndroidUtilities

/** Layout params in dp: sizes below zero (MATCH_PARENT, WRAP_CONTENT) stay as they are. */
object LayoutHelper {
    const val MATCH_PARENT = -1
    const val WRAP_CONTENT = -2

    /**
     * Negative values pass through unchanged, so -1 stays MATCH_PARENT and -2 stays WRAP_CONTENT,
     * while 48 becomes dp(48).
     */
    private fun getSize(size: Float): Int = if (size < 0) size.toInt() else AndroidUtilities.dp(size)

    /**
     * The Int width goes through the same float path, so the negative constants survive.
     */
    @JvmStatic
    fun createFrame(width: Int, height: Float): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(getSize(width.toFloat()), getSize(height))

    @JvmStatic
    fun createFrame(width: Int, height: Int): FrameLayout.LayoutParams =
        createFrame(width, height.toFloat())

    @JvmStatic
    fun createFrame(
        width: Int, height: Int, gravity: Int,
        leftMargin: Float, topMargin: Float, rightMargin: Float, bottomMargin: Float,
    ): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(getSize(width.toFloat()), getSize(height.toFloat()), gravity).apply {
            setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin))
        }

    @JvmStatic
    fun createLinear(width: Int, height: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(getSize(width.toFloat()), getSize(height.toFloat()))

    /**
     * Passes a weight of 0 and no gravity, so space is split only by the given sizes.
     */
    @JvmStatic
    fun createLinear(
        width: Int, height: Int,
        leftMargin: Float, topMargin: Float, rightMargin: Float, bottomMargin: Float,
    ): LinearLayout.LayoutParams =
        createLinear(width, height, 0f, Gravity.NO_GRAVITY, leftMargin, topMargin, rightMargin, bottomMargin)

    /**
     * The Int margins are widened to Float, so they reach the same dp conversion as the Float
     * overloads.
     */
    @JvmStatic
    fun createLinear(
        width: Int, height: Int, weight: Float,
        leftMargin: Int, topMargin: Int, rightMargin: Int, bottomMargin: Int,
    ): LinearLayout.LayoutParams =
        createLinear(width, height, weight, Gravity.NO_GRAVITY, leftMargin, topMargin, rightMargin, bottomMargin)

    @JvmStatic
    fun createLinear(
        width: Int, height: Int, weight: Float, gravity: Int,
        leftMargin: Int, topMargin: Int, rightMargin: Int, bottomMargin: Int,
    ): LinearLayout.LayoutParams =
        createLinear(width, height, weight, gravity, leftMargin.toFloat(), topMargin.toFloat(), rightMargin.toFloat(), bottomMargin.toFloat())

    /**
     * The shared end point for every LinearLayout overload; a weight of 0 gives the child no share
     * of any leftover space.
     */
    private fun createLinear(
        width: Int, height: Int, weight: Float, gravity: Int,
        leftMargin: Float, topMargin: Float, rightMargin: Float, bottomMargin: Float,
    ): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(getSize(width.toFloat()), getSize(height.toFloat()), weight).apply {
            this.gravity = gravity
            setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin))
        }
}
