/*
 * Tracks a vertical drag through one track method, fed by both the intercept and the touch
 * callbacks. Half the finger's travel becomes a pull distance, which shifts all children down and
 * sets the height of a strip painted above them in dispatchDraw. A drag starts only when the move
 * is mostly downward, past the touch slop, and no inner view can scroll up; from then on it keeps
 * the gesture from ancestors. On release an animator eases the pull back to zero. The accept
 * listener runs first, and only when the finger lifts at or past the threshold.
 */
package org.telegram.ui.Components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

/**
 * Pull to refresh: while its content is scrolled to the top, a drag down pulls the content away
 * and shows a strip with an arrow and the pull text; past the threshold the strip lights up and
 * shows the release text, and letting go there calls the accept listener.
 */
class PullLayout(context: Context) : FrameLayout(context) {
    private var pullText = ""
    private var releaseText = ""
    private var resourcesProvider: Theme.ResourcesProvider? = null
    private var onAccept: Runnable? = null

    /**
     * The minimum travel before a move counts as a drag, so taps and small jitters reach the
     * children.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    private var isDragging = false
    /**
     * The current pull in pixels, which is also the strip's height.
     */
    private var pull = 0f
    /**
     * The running spring-back, kept so that a new drag can cancel it instead of fighting it over
     * the children's translation.
     */
    private var animator: ValueAnimator? = null

    private val backgroundPaint = Paint()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = AndroidUtilities.dp(2f).toFloat()
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = AndroidUtilities.dp(15f).toFloat()
        typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
    }
    private val arrow = Path()

    init {
        setWillNotDraw(false)
    }

    /**
     * A pull of 72dp; since the pull is half the travel, the finger must move 144dp past the drag
     * start.
     */
    private val threshold: Float
        get() = AndroidUtilities.dp(72f).toFloat()

    fun setPullText(text: String) {
        pullText = text
        invalidate()
    }

    fun setReleaseText(text: String) {
        releaseText = text
        invalidate()
    }

    fun setResourcesProvider(provider: Theme.ResourcesProvider?) {
        resourcesProvider = provider
        invalidate()
    }

    fun setOnAcceptListener(listener: Runnable?) {
        onAccept = listener
    }

    /** The strip reads its colours when drawn. */
    fun updateColors() {
        invalidate()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Ends a drag cut off by disabling: the strip springs back and the listener does not run.
        if (!enabled && isDragging) {
            isDragging = false
            release(false)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        // Once dragging, intercepting takes the rest of the gesture away from the children.
        return isDragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        // Claiming the events while enabled keeps MOVE and UP arriving here after a DOWN that no
        // child took.
        return isEnabled
    }

    private fun track(ev: MotionEvent) {
        if (!isEnabled) return
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                // A new gesture always starts undragged, even if the previous one ended without an
                // UP.
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - startY
                // Requiring dy > abs(dx) leaves mostly sideways swipes to the children, and
                // canScrollUp holds the drag back until the content sits at its top.
                if (!isDragging && dy > touchSlop && dy > abs(ev.x - startX) && !canScrollUp(this)) {
                    isDragging = true
                    // Resetting startY makes the pull start from zero instead of jumping by the
                    // slop.
                    startY = ev.y
                    animator?.cancel()
                    // Stops ancestors, such as a scrolling parent, from taking the gesture
                    // mid-pull.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (isDragging) {
                    // Halving adds resistance, so 100 px of finger travel pulls 50 px; moving back
                    // above the start clamps at 0.
                    setPull(max(0f, ev.y - startY) / 2f)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    // A CANCEL never accepts, and an UP accepts only at or past the threshold.
                    release(ev.actionMasked == MotionEvent.ACTION_UP && pull >= threshold)
                }
            }
        }
    }

    /** Whether any shown view inside can still scroll up. */
    private fun canScrollUp(view: View): Boolean {
        // Skips the layout itself; any shown descendant, at any depth, that can still scroll
        // toward the top blocks the drag.
        if (view !== this && view.isShown && view.canScrollVertically(-1)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (canScrollUp(view.getChildAt(i))) return true
            }
        }
        return false
    }

    private fun release(accept: Boolean) {
        if (accept) {
            // The listener runs before the spring-back starts, while the content is still pulled
            // down.
            onAccept?.run()
        }
        // Starts from the current pull, so a release at 150 px animates from 150 to 0 over 200 ms.
        animator = ValueAnimator.ofFloat(pull, 0f).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener { setPull(it.animatedValue as Float) }
            start()
        }
    }

    private fun setPull(value: Float) {
        pull = value
        for (i in 0 until childCount) {
            // Moves every child, not only the first, so the strip shows above all the content.
            getChildAt(i).translationY = value
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (pull > 0f) {
            // Painted before the children, so the translated content draws over anything it
            // overlaps.
            drawStrip(canvas)
        }
        super.dispatchDraw(canvas)
    }

    private fun drawStrip(canvas: Canvas) {
        // Progress reaches 1 at the threshold, so a 36dp pull gives 0.5; it scales the circle, the
        // arrow and the text alpha.
        val progress = min(1f, pull / threshold)
        val accepted = pull >= threshold
        backgroundPaint.color = Theme.getColor(
            if (accepted) Theme.key_chats_archivePullDownBackgroundActive else Theme.key_chats_archivePullDownBackground,
            resourcesProvider,
        )
        canvas.drawRect(0f, 0f, width.toFloat(), pull, backgroundPaint)

        val radius = AndroidUtilities.dp(14f).toFloat()
        val cx = AndroidUtilities.dp(38f).toFloat()
        // Centred in the strip's last 36dp.
        val cy = pull - min(AndroidUtilities.dp(36f).toFloat(), pull) / 2f
        circlePaint.color = Theme.getColor(Theme.key_avatar_backgroundArchivedHidden, resourcesProvider)
        canvas.drawCircle(cx, cy, radius * progress, circlePaint)

        // The arrow points down while pulling and up once releasing would refresh.
        val textColor = if (ColorUtils.calculateLuminance(backgroundPaint.color) > 0.6) 0xff222222.toInt() else 0xffffffff.toInt()
        // The colour is dark grey when the strip's luminance is above 0.6 and white otherwise, and
        // the arrow and the text share it.
        arrowPaint.color = textColor
        val size = AndroidUtilities.dp(6f) * progress
        // With direction 1 the shaft runs top to bottom and the head sits at the bottom; -1 flips
        // both, so the arrow points up.
        val direction = if (accepted) -1f else 1f
        arrow.reset()
        arrow.moveTo(cx, cy - size * direction)
        arrow.lineTo(cx, cy + size * direction)
        arrow.moveTo(cx - size, cy)
        arrow.lineTo(cx, cy + size * direction)
        arrow.lineTo(cx + size, cy)
        canvas.drawPath(arrow, arrowPaint)

        textPaint.color = textColor
        textPaint.alpha = (255 * progress).toInt()
        val text = if (accepted) releaseText else pullText
        // Ascent is negative, so subtracting half of descent + ascent moves the baseline down by
        // half the glyph height, centring the text on cy.
        canvas.drawText(text, cx + radius + AndroidUtilities.dp(16f), cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }
}
