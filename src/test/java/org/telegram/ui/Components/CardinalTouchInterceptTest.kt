/*
 * Tests CardinalTouchIntercept, a touch listener built from two handlers that receive a signed
 * offset and decide whether the drag is claimed on their axis. The view sits in a FrameLayout that
 * logs requestDisallowInterceptTouchEvent, so a claim shows up as one true entry. onTouch returns
 * false for every event sent here.
 */
package org.telegram.ui.Components

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardinalTouchInterceptTest {
    private val context = RuntimeEnvironment.getApplication()
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private val disallowed = mutableListOf<Boolean>()
    private val view = View(context).also {
        object : FrameLayout(context) {
            override fun requestDisallowInterceptTouchEvent(disallow: Boolean) { disallowed += disallow }
        }.addView(it)
    }

    /**
     * A down at (100, 100), then one move to each given offset from that point.
     */
    private fun CardinalTouchIntercept.drag(vararg moves: Pair<Float, Float>) {
        for ((i, m) in (listOf(0f to 0f) + moves).withIndex()) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            assertFalse(onTouch(view, MotionEvent.obtain(0, 0, action, 100 + m.first, 100 + m.second, 0)))
        }
    }

    @Test
    fun anAcceptedAxisPastTheSlopKeepsTheParentOut() {
        val rightOnly = CardinalTouchIntercept({ it > 0 }, { false })
        // Left is refused, within the slop nothing happens, then the vertical refusal lets right claim it.
        rightOnly.drag(-2 * slop to 0f, slop / 2 to 0f, 2 * slop to 2 * slop, 4 * slop to 0f)
        assertEquals(listOf(true), disallowed)

        // Without a handler an axis claims the drag silently; the other axis is then not asked.
        CardinalTouchIntercept(null, { true }).drag(2 * slop to 0f, 2 * slop to 3 * slop)
        assertEquals(1, disallowed.size)
    }
}
