/*
 * Each screen gets its own Container, which holds the screen's view and, when the bar asks for it,
 * its action bar. Every container is inserted below the overlay container, so the overlay always
 * draws on top. presentFragment and closeFragment keep the stack, the pause and resume calls, and
 * the attached containers in step, then either finish at once or go through startTransition. The
 * end runnable of startTransition calls the screens' onTransitionAnimationEnd and then
 * checkSystemBarColors. The two progress flags block presenting and back presses, and the touch
 * overrides feed trackSwipe, which drags the top screen and hands a finished swipe to
 * closeFragment with no animation.
 */
package org.telegram.ui.ActionBar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max
import org.telegram.messenger.AndroidUtilities

/**
 * The stack of screens. The top screen's view fills the layout below its action bar; presenting
 * slides the new screen in, finishing slides it out, and a swipe to the right drags it away when
 * the screen allows it. Views above all screens go into the overlay container.
 */
class ActionBarLayout(context: Context) : FrameLayout(context) {

    /**
     * The bottom screen is first and the top screen last; lastFragment reads the top.
     */
    val fragmentStack = ArrayList<BaseFragment>()

    var isTransitionAnimationInProgress = false
        private set

    private val overlayContainer = FrameLayout(context)
    /**
     * A screen's entry lives from attach until remove, even while detach has taken the container
     * out of the layout.
     */
    private val containers = HashMap<BaseFragment, Container>()
    /**
     * Fades from a translucent black to transparent over 3dp; drawn under each visible action bar.
     */
    private val headerShadow = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x1f000000, 0))
    /**
     * Follows onResume and onPause, and screens get their own onPause and onResume only while it
     * is true.
     */
    private var isResumed = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var velocityTracker: VelocityTracker? = null
    /**
     * Set on a finger down when a screen lies below the top one and no transition runs; cleared
     * when the screen refuses the drag or the gesture ends.
     */
    private var swipeCandidate = false
    private var isSwipeInProgress = false
    private var startX = 0f
    private var startY = 0f

    init {
        // Added first. Every later container is inserted at the overlay's index, which pushes the
        // overlay up, so it stays the last child.
        addView(overlayContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val view: View
        get() = this

    val lastFragment: BaseFragment?
        get() = fragmentStack.lastOrNull()

    val parentActivity: Activity?
        get() = context as? Activity

    fun getOverlayContainerView(): FrameLayout = overlayContainer

    /** Draws the shadow under an action bar whose bottom is at [y]. */
    fun drawHeaderShadow(canvas: Canvas?, y: Int) {
        canvas ?: return
        // For example, at 3x density with y = 168, the shadow covers pixel rows 168 to 177.
        headerShadow.setBounds(0, y, width, y + AndroidUtilities.dp(3f))
        headerShadow.draw(canvas)
    }

    /**
     * Puts [fragment] on top: it is created (false from onFragmentCreate refuses it), gets its
     * view and resumes, while the screen below pauses. Refused during a transition.
     */
    fun presentFragment(fragment: BaseFragment): Boolean {
        if (isTransitionAnimationInProgress || isSwipeInProgress) {
            return false
        }
        // The parent is set before onFragmentCreate so the screen can reach the layout while it is
        // created, and it is cleared again if the screen refuses.
        fragment.setParentLayout(this)
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null)
            return false
        }
        val previous = lastFragment
        // The old top pauses before the new one resumes, and neither call happens while the layout
        // is paused.
        if (isResumed) {
            previous?.onPause()
        }
        // With no above, the container goes just under the overlay, so the new screen draws over
        // the previous one.
        attach(fragment)
        fragmentStack.add(fragment)
        if (isResumed) {
            fragment.onResume()
        }
        // Detaching the previous screen keeps its container in containers and keeps the screen on
        // the stack, so closing the new screen can attach it again.
        val onEnd: () -> Unit = {
            previous?.let { detach(it) }
            fragment.onTransitionAnimationEnd(true, false)
            previous?.onTransitionAnimationEnd(false, false)
        }
        // The first screen, or a layout not yet laid out, skips the animation. The other branch
        // gets its checkSystemBarColors call from startTransition's end.
        if (previous == null || !isLaidOut) {
            onEnd()
            checkSystemBarColors()
        } else {
            startTransition(fragment, true, onEnd)
        }
        return true
    }

    /**
     * Finishes [fragment]: on top it pauses, the screen below resumes and it leaves (animated if
     * asked); below the top it is removed at once. Finishing the only screen closes the activity.
     */
    fun closeFragment(fragment: BaseFragment, animated: Boolean) {
        if (fragment != lastFragment) {
            // A screen below the top is never resumed, so it is removed without any pause or
            // resume calls.
            if (fragmentStack.contains(fragment)) {
                remove(fragment)
            }
            return
        }
        if (isTransitionAnimationInProgress) {
            return
        }
        // Null when the stack holds only this screen.
        val previous = fragmentStack.getOrNull(fragmentStack.size - 2)
        if (isResumed) {
            fragment.onPause()
        }
        if (previous == null) {
            remove(fragment)
            // The last screen is destroyed before the activity finishes, with no transition.
            parentActivity?.finish()
            return
        }
        // The screen below is inserted just under the closing screen's container, so the closing
        // screen stays on top while it leaves.
        attach(previous, containers[fragment])
        if (isResumed) {
            previous.onResume()
        }
        val onEnd: () -> Unit = {
            fragment.onTransitionAnimationEnd(false, true)
            previous.onTransitionAnimationEnd(true, true)
            remove(fragment)
        }
        if (animated && isLaidOut) {
            startTransition(fragment, false, onEnd)
        } else {
            onEnd()
            checkSystemBarColors()
        }
    }

    /** False when nothing handled the press and the activity may close. */
    fun onBackPressed(): Boolean {
        if (isTransitionAnimationInProgress || isSwipeInProgress) {
            return true
        }
        val fragment = lastFragment ?: return false
        // A screen that returns false has handled the press itself, so nothing closes.
        if (!fragment.onBackPressed()) {
            return true
        }
        if (fragmentStack.size <= 1) {
            // A single screen is not closed here; false lets the activity handle the press.
            return false
        }
        closeFragment(fragment, true)
        return true
    }

    /** Destroys every screen, top first, as the activity goes. */
    fun removeAllFragments() {
        while (fragmentStack.isNotEmpty()) {
            // Top first. Each remove detaches the container, calls onFragmentDestroy and clears
            // the screen's parent layout.
            val fragment = fragmentStack.last()
            if (isResumed) {
                fragment.onPause()
            }
            remove(fragment)
        }
    }

    fun onResume() {
        isResumed = true
        lastFragment?.onResume()
        checkSystemBarColors()
    }

    fun onPause() {
        isResumed = false
        lastFragment?.onPause()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        lastFragment?.onRequestPermissionsResultFragment(requestCode, permissions, grantResults)
    }

    /** Applies the top screen's status bar tone and navigation bar colour to the window. */
    fun checkSystemBarColors() {
        val fragment = lastFragment ?: return
        val decor = parentActivity?.window?.decorView ?: return
        val light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        @Suppress("DEPRECATION")
        decor.systemUiVisibility = if (fragment.isLightStatusBar) decor.systemUiVisibility or light else decor.systemUiVisibility and light.inv()
        fragment.setNavigationBarColor(fragment.navigationBarColor)
    }

    /** Builds the screen's view if needed and shows it, below [above] or under the overlay. */
    private fun attach(fragment: BaseFragment, above: View? = null) {
        // At most one container per screen, created on its first attach.
        val container = containers.getOrPut(fragment) { Container(context) }
        if (fragment.fragmentView == null) {
            // The view is built only once; a screen attached again after detach reuses it.
            fragment.fragmentView = fragment.createView(context)
        }
        val view = fragment.fragmentView
        if (view != null && view.parent != container) {
            AndroidUtilities.removeFromParent(view)
            // Index 0 keeps the view below the action bar, which is added after it.
            container.addView(view, 0)
        }
        // When the bar does not ask to be added, container.actionBar is null and the view gets the
        // full height.
        val bar = fragment.actionBar?.takeIf { it.shouldAddToContainer() }
        container.actionBar = bar
        if (bar != null && bar.parent != container) {
            AndroidUtilities.removeFromParent(bar)
            container.addView(bar)
        }
        // Undoes any offset or fade left over from a swipe or a transition.
        container.translationX = 0f
        container.alpha = 1f
        if (container.parent == null) {
            // Inserting at the index of above places the container beneath it. For example,
            // children [A, overlay] with above = A become [B, A, overlay]. A missing or foreign
            // above falls back to the overlay's index.
            addView(container, above?.let { indexOfChild(it) }?.takeIf { it >= 0 } ?: indexOfChild(overlayContainer))
        }
    }

    private fun detach(fragment: BaseFragment) {
        containers[fragment]?.let { removeView(it) }
    }

    private fun remove(fragment: BaseFragment) {
        detach(fragment)
        containers.remove(fragment)
        fragmentStack.remove(fragment)
        fragment.onFragmentDestroy()
        fragment.setParentLayout(null)
    }

    /**
     * Runs the screen's own transition if it has one, else slides its view 48dp and fades it;
     * [onEnd] runs once, when the transition ends.
     */
    private fun startTransition(fragment: BaseFragment, open: Boolean, onEnd: () -> Unit) {
        isTransitionAnimationInProgress = true
        // The screen's own transition gets end and may call it more than once; only the first call
        // runs onEnd.
        var ended = false
        val end = Runnable {
            if (!ended) {
                ended = true
                isTransitionAnimationInProgress = false
                onEnd()
                checkSystemBarColors()
            }
        }
        // A non-null result means the screen runs its own transition and must call end, so the
        // default animation is skipped.
        if (fragment.onCustomTransitionAnimation(open, end) != null) {
            return
        }
        // With no container there is nothing to animate, so the transition ends at once.
        val container = containers[fragment] ?: return end.run()
        val offset = AndroidUtilities.dp(48f)
        // Opening runs the value from 1 to 0, closing from 0 to 1. At 0.5 the container is shifted
        // 24dp and half transparent.
        ValueAnimator.ofFloat(if (open) 1f else 0f, if (open) 0f else 1f).apply {
            duration = 200
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener {
                val value = it.animatedValue as Float
                container.translationX = offset * value
                container.alpha = 1f - value
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    end.run()
                }
            })
            start()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        trackSwipe(ev)
        // Touches are intercepted only after a swipe has started, so children still get taps and
        // short drags.
        return isSwipeInProgress
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        trackSwipe(ev)
        // Returning true while the gesture is a candidate keeps the moves coming when no child
        // took the finger down.
        return swipeCandidate || isSwipeInProgress
    }

    /**
     * A drag to the right that passes the touch slop, wider than tall, becomes a swipe if the top
     * screen allows it then; the view follows the finger, and letting go past a third of the
     * width or with a fast fling finishes the screen.
     */
    private fun trackSwipe(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                swipeCandidate = fragmentStack.size > 1 && !isTransitionAnimationInProgress
                isSwipeInProgress = false
                startX = ev.x
                startY = ev.y
                velocityTracker?.recycle()
                // One tracker per gesture; any tracker left from an earlier gesture is recycled
                // first.
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val dx = ev.x - startX
                // With a slop of 24 px: dx 30 and dy 10 starts a swipe if the screen allows it. dx
                // 30 and dy 40 leaves the gesture a candidate, to be tested again on the next
                // move.
                if (swipeCandidate && !isSwipeInProgress && dx > touchSlop && dx > abs(ev.y - startY)) {
                    val fragment = lastFragment
                    if (fragment != null && fragment.isSwipeBackEnabled(ev)) {
                        startSwipe()
                    } else {
                        swipeCandidate = false
                    }
                }
                if (isSwipeInProgress) {
                    // Dragging left of the start point clamps at 0, so the screen never moves past
                    // its resting place.
                    lastFragment?.let { containers[it] }?.translationX = max(0f, dx)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isSwipeInProgress) {
                    val tracker = velocityTracker
                    tracker?.addMovement(ev)
                    // 1000 makes xVelocity pixels per second.
                    tracker?.computeCurrentVelocity(1000)
                    val velocity = tracker?.xVelocity ?: 0f
                    val container = lastFragment?.let { containers[it] }
                    val finish = ev.actionMasked == MotionEvent.ACTION_UP && container != null &&
                        (container.translationX > width / 3f || velocity > 3500f)
                    endSwipe(finish)
                }
                swipeCandidate = false
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
    }

    private fun startSwipe() {
        val fragment = lastFragment ?: return
        val previous = fragmentStack.getOrNull(fragmentStack.size - 2) ?: return
        isSwipeInProgress = true
        // Stops the parent from stealing the drag once the swipe has begun.
        parent?.requestDisallowInterceptTouchEvent(true)
        // The screen below shows through as the top one moves; it is not resumed until
        // closeFragment runs.
        attach(previous, containers[fragment])
        // The screen is dragged away from where it rests.
        containers[fragment]?.translationX = 0f
    }

    /** Slides the dragged screen away (finishing it) or back into place. */
    private fun endSwipe(finish: Boolean) {
        val fragment = lastFragment ?: return
        val previous = fragmentStack.getOrNull(fragmentStack.size - 2)
        val container = containers[fragment] ?: return
        // Set during the settle animation, so presents and back presses are refused until it ends.
        isTransitionAnimationInProgress = true
        // Runs from the current offset to the full width or back to 0 over 150ms.
        ValueAnimator.ofFloat(container.translationX, if (finish) width.toFloat() else 0f).apply {
            duration = 150
            addUpdateListener { container.translationX = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Cleared before closeFragment, which otherwise returns early for the top
                    // screen during a transition.
                    isTransitionAnimationInProgress = false
                    isSwipeInProgress = false
                    if (finish) {
                        closeFragment(fragment, false)
                    } else {
                        // A cancelled swipe detaches the screen below again; that screen never got
                        // onResume, so it needs no onPause.
                        previous?.let { detach(it) }
                    }
                }
            })
            start()
        }
    }

    /** A screen's place: its action bar on top, its view below it, the header shadow between. */
    private inner class Container(context: Context) : FrameLayout(context) {
        /**
         * Set by attach, and null when the screen's bar is not added to the container.
         */
        var actionBar: ActionBar? = null

        /**
         * Counts the bar only while it is this container's child and not GONE; otherwise 0.
         */
        private fun barHeight(): Int =
            actionBar?.takeIf { it.parent == this && it.visibility != GONE }?.measuredHeight ?: 0

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The bar is measured first, so its height is known before the other children are
            // measured.
            actionBar?.takeIf { it.parent == this }?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
            val top = barHeight()
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child != actionBar) {
                    // The bar's height is passed as height already used. For example, a 2000 px
                    // container with a 200 px bar leaves at most 1800 px for the view.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, top)
                }
            }
            // The container takes the sizes from the specs, whatever its children measure.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val barHeight = barHeight()
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val params = child.layoutParams as MarginLayoutParams
                // The bar is placed at the top, and every other child below it at the bar's height
                // plus its top margin; only the left margin shifts children sideways.
                val y = if (child == actionBar) 0 else barHeight + params.topMargin
                child.layout(params.leftMargin, y, params.leftMargin + child.measuredWidth, y + child.measuredHeight)
            }
        }

        override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
            val result = super.drawChild(canvas, child, drawingTime)
            if (child == actionBar && child.visibility == VISIBLE) {
                // The shadow is drawn after the bar, at the bar's bottom edge, and only while the
                // bar is visible.
                drawHeaderShadow(canvas, child.measuredHeight)
            }
            return result
        }
    }
}
