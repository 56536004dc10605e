/*
 * Watches a touch gesture until it first moves past the system touch slop. The vertical delta is
 * offered to one handler first, and if that does not claim the gesture, the horizontal delta goes
 * to the other. A handler that returns true claims the gesture and stops the parent from
 * intercepting, while a null handler claims it silently. onTouch always returns false, so events
 * still reach the view's own handling.
 */
package org.telegram.ui.Components

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewConfiguration
import kotlin.math.abs

class CardinalTouchIntercept(private val horizontal: ((Float) -> Boolean)?, private val vertical: ((Float) -> Boolean)?) : OnTouchListener {
    constructor(intercept: ((Float) -> Boolean)?) : this(intercept, intercept)

    private val touchStart = PointF()
    private var isStarted = false
    /**
     * Stays negative until the first move, when the scaled touch slop is read once from the view's
     * context.
     */
    private var touchSlop = -1

    // Claims the gesture once the delta passes the touch slop; only a handler that accepts it blocks parent interception.
    private fun start(view: View, delta: Float, handle: ((Float) -> Boolean)?): Boolean {
        if (abs(delta) >= touchSlop) {
            if (handle != null) {
                if (handle(delta)) {
                    isStarted = true
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            } else {
                isStarted = true
                return true
            }
        }
        return false
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isStarted = false
                touchStart[event.x] = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isStarted) {
                    if (touchSlop < 0)
                        touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
                    // Vertical is checked first. With slop 16, dy 20 and dx 30, the vertical
                    // handler is asked first, and dx is tried only if it declines. Nothing is
                    // recorded on a decline, so the next move asks again.
                    val dx = event.x - touchStart.x
                    (!start(view, event.y - touchStart.y, vertical) && start(view, dx, horizontal))
                }
            }
        }
        return false
    }
}
