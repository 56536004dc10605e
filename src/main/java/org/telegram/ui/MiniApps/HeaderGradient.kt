/*
 * Builds a vertical gradient that runs from transparent to its end color over the given height. It
 * returns the gradient paired with that end color, and reuses the cached pair while the height
 * stays the same.
 */
package org.telegram.ui.MiniApps

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader

internal class HeaderGradient {
    private val colors = IntArray(2)
    private var size = 0
    private lateinit var pair: Pair<LinearGradient, Int>

    operator fun invoke(size: Int): Pair<LinearGradient, Int> {
        // The shader is rebuilt only when the height changes, so repeated draws at one height
        // share a single shader.
        if (this.size != size) {
            this.size = size
            colors[0] = Color.TRANSPARENT
            colors[1] = 0x1f000000.toInt()
            pair = LinearGradient(
                0F,
                0F,
                0F,
                size.toFloat(),
                colors,
                null,
                Shader.TileMode.CLAMP,
            ) to colors[1]
        }
        return pair
    }
}
