/*
 * Measures the keyboard from window insets on API 30 and up. On older systems it uses the gap
 * between the root view's bottom and the visible display frame.
 */
package org.telegram.ui.Components

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets
import android.widget.FrameLayout
import kotlin.math.max

/** A frame that can tell how much of its window the soft keyboard covers. */
open class SizeNotifierFrameLayout(context: Context) : FrameLayout(context) {
    private val rect = Rect()

    /** The keyboard's height in pixels, 0 while it is closed. */
    fun measureKeyboardHeight(): Int {
        val root = rootView
        val insets = root.rootWindowInsets
        if (Build.VERSION.SDK_INT >= 30) {
            insets ?: return 0
            val ime = insets.getInsets(WindowInsets.Type.ime()).bottom
            // max keeps the result at 0 when the IME inset is no larger than the navigation bar
            // inset: 900 - 48 gives 852, and 0 - 48 gives 0.
            return max(0, ime - insets.getInsets(WindowInsets.Type.navigationBars()).bottom)
        }
        getWindowVisibleDisplayFrame(rect)
        // A visible frame whose top and bottom are both zero is treated as having no keyboard.
        if (rect.bottom == 0 && rect.top == 0) {
            return 0
        }
        // The height below the visible frame, minus the stable bottom inset: a root of 2000, a
        // frame bottom of 1100 and an inset of 48 give 852.
        @Suppress("DEPRECATION")
        return max(0, root.height - rect.bottom - (insets?.stableInsetBottom ?: 0))
    }
}
