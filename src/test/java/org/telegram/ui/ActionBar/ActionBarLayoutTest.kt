/*
 * Drives a launched app's fragment stack through the launch, open and settle helpers. Probe
 * fragments log each lifecycle callback into calls. One test covers a refused present, opening two
 * screens, going back and finishing down to the root, after which back finishes the activity. The
 * other drags across the stack and expects swipe-back to close the top screen only when its
 * isSwipeBackEnabled answers true.
 */
package org.telegram.ui.ActionBar

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.MiniApps.launch
import org.telegram.ui.MiniApps.open
import org.telegram.ui.MiniApps.settle
import org.telegram.ui.MiniApps.stack

@RunWith(RobolectricTestRunner::class)
class ActionBarLayoutTest {
    /** A screen that records the stack's calls. */
    class Probe(private val accept: Boolean = true) : BaseFragment() {
        val calls = mutableListOf<String>()
        var swipe = true

        /**
         * Returns accept, so a Probe made with false refuses creation and presentFragment returns
         * false without pushing it.
         */
        override fun onFragmentCreate() = accept.also { calls += "create" }
        override fun createView(context: Context) = View(context)
        override fun onResume() { super.onResume(); calls += "resume" }
        override fun onPause() { super.onPause(); calls += "pause" }
        override fun onFragmentDestroy() { super.onFragmentDestroy(); calls += "destroy" }
        override fun onTransitionAnimationEnd(isOpen: Boolean, backward: Boolean) { calls += "end $isOpen $backward" }
        override fun isSwipeBackEnabled(event: MotionEvent?) = swipe
    }

    @Test
    fun presentsGoesBackAndFinishes() {
        val app = launch()
        val root = app.stack.lastFragment!!
        assertFalse(root.presentFragment(Probe(accept = false)))
        assertEquals(1, app.stack.fragmentStack.size)

        val a = app.open(Probe())
        val b = app.open(Probe())
        // The "end" entries record isOpen and backward: a opened forward, then was covered by b
        // without going back.
        assertEquals(listOf("create", "resume", "end true false", "pause", "end false false"), a.calls)
        assertFalse(a.fragmentView.isAttachedToWindow)
        assertTrue(b.fragmentView.isAttachedToWindow)

        app.get().onBackPressed()
        settle()
        // Going back closes b backward and destroys it, while a resumes and gets an opening
        // transition marked backward.
        assertEquals(listOf("create", "resume", "end true false", "pause", "end false true", "destroy"), b.calls)
        assertEquals(listOf("resume", "end true true"), a.calls.drop(5))
        assertTrue(a.fragmentView.isAttachedToWindow)

        a.finishFragment()
        settle()
        assertSame(root, app.stack.lastFragment)
        app.get().onBackPressed()
        assertTrue(app.get().isFinishing)
    }

    @Test
    fun swipeBackAsksTheScreen() {
        val app = launch()
        val screen = app.open(Probe())
        fun drag() {
            val w = app.stack.width.toFloat()
            val t = SystemClock.uptimeMillis()
            // A down at x 10, moves to 30% and then 70% of the width, and an up, 100 ms apart at y
            // 200.
            for ((i, e) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to w * 0.3f, MotionEvent.ACTION_MOVE to w * 0.7f, MotionEvent.ACTION_UP to w * 0.7f).withIndex()) {
                app.stack.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100L, e.first, e.second, 200f, 0))
            }
            settle()
        }
        screen.swipe = false
        drag()
        assertSame(screen, app.stack.lastFragment)
        // The refused drag leaves the screen's container unshifted.
        assertEquals(0f, (screen.fragmentView.parent as View).translationX)

        screen.swipe = true
        drag()
        assertTrue(screen.calls.contains("destroy"))
        assertEquals(1, app.stack.fragmentStack.size)
    }
}
