/*
 * Draws a CheckBoxDrawable built with 24 into a native-graphics bitmap and samples one pixel. The
 * provider maps key_checkbox to green and everything else to red. The sample reads transparent
 * while unchecked and green once checked. Checking without animation invalidates once and shows at
 * once; unchecking with animation keeps green until the looper has run 300 ms.
 */
package org.telegram.ui.Components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.MiniApps.settle

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckBoxDrawableTest {
    @Test
    fun checkingRedrawsInTheProvidersColour() {
        val check = CheckBoxDrawable(24, { if (it == Theme.key_checkbox) 0xff00ff00.toInt() else 0xffff0000.toInt() })
        var invalidated = 0
        // Held here: a drawable keeps its callback weakly.
        val callback = object : Drawable.Callback {
            override fun invalidateDrawable(who: Drawable) { invalidated++ }
            override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {}
            override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
        }
        check.callback = callback
        val size = check.intrinsicWidth
        check.setBounds(10, 10, 10 + size, 10 + size)
        // Bounds sit 10 pixels inside a bitmap 20 pixels larger, so the sample at (10 + size/2, 10
        // + size/4) falls within the box on its vertical centre line.
        fun centre() = Bitmap.createBitmap(20 + size, 20 + size, Bitmap.Config.ARGB_8888)
            .also { check.draw(Canvas(it)) }.getPixel(10 + size / 2, 10 + size / 4)

        assertEquals(0, centre())
        invalidated = 0
        check.base.setChecked(0, true, false)
        assertEquals(1, invalidated)
        assertEquals(0xff00ff00.toInt(), centre())

        // Attached from the start, so unchecking animates rather than jumps.
        check.base.setChecked(0, false, true)
        assertEquals(0xff00ff00.toInt(), centre())
        settle(300)
        assertEquals(0, centre())
    }
}
