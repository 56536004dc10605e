/*
 * Draws two animated blobs centered behind a given button. Their size comes from the button's
 * half-size, and they fade as the button is translated off its own height. Visibility follows the
 * button: a global layout listener and setVisibility call updateVisibility, which starts or
 * reverses a one-second fade. A Post send state that becomes ERROR, RETRY or SUCCESS triggers a
 * burst that enlarges and speeds up the blobs, and afterwards the motion eases to zero over four
 * seconds. onDraw advances all timers each frame and keeps invalidating only while a timer runs or
 * a blob still has points left to regenerate.
 */
package org.telegram.ui.Social

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LiteMode
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SocialController
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.ActionBar.ThemeView
import org.telegram.ui.Components.BlobDrawable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SocialBlobView(
    context: Context,
    account: Int,
    private val button: View,
    private val resourcesProvider: Theme.ResourcesProvider?,
) : View(context), NotificationCenter.NotificationCenterDelegate, ThemeView.ColorProvider {

    private val theme = ThemeView.Delegate()

    private val notificationCenter: NotificationCenter = NotificationCenter.getInstance(account)
    private val socialController: SocialController = SocialController.getInstance(account)

    /**
     * Base speed for the blob motion. It is set to 1 on a fresh fade-in or when the slowdown ends,
     * and to 2 when a burst ends, so the slowdown eases from the faster rate.
     */
    private var blobSpeed = 1f
    private var lastBlobUpdate = 0L
    private var isDrawVisible = false
    /**
     * Whether the last seen Post state counted as an event; the burst fires only when this goes
     * from false to true.
     */
    private var lastStateEvent = false

    private val drawTime: DrawTime = DrawTime(1000)
    private val eventTime: DrawTime = DrawTime(1000)
    /**
     * Started when the blobs settle after a change; it ramps the motion speed down to zero.
     */
    private val slowdownTime: DrawTime = DrawTime(4_000)

    /**
     * The arguments are the point count and the smallest and largest extra radius, as fractions of
     * the button's half-size.
     */
    private val smallBlob = Blob(7, 0.1f, 0.4f)
    private val largeBlob = Blob(8, 0.2f, 0.5f)

    private var attachCleanup: (() -> Unit)? = null

    var onEventListener: OnEventListener? = null

    init {
        setWillNotDraw(false)
        val key = Theme.key_featuredStickers_addButton
        // Recolors both blob paints whenever the theme color for this key is applied.
        theme.add(key) {
            smallBlob.paint.color = this@SocialBlobView.color
            largeBlob.paint.color = this@SocialBlobView.color
        }
    }

    fun copyLayout() {
        val params = layoutParams
        val buttonParams = button.layoutParams
        // With a padding of 0.5 and a wave of 0.3, the large blob gives 0.5*1.5+1+0.3 = 2.05 and
        // the small one 1.9. So a 100x100 button yields a 206x206 view.
        val maxScale = listOf(smallBlob, largeBlob).maxOf { it.getMaxScale(0.5f, 0.3f) }

        params.width = (buttonParams.width * maxScale).toInt() + 1
        params.height = (buttonParams.height * maxScale).toInt() + 1

        if (params is ViewGroup.MarginLayoutParams) {
            // The button's params must be the same kind as this view's, or these casts throw.
            buttonParams as ViewGroup.MarginLayoutParams
            // Shifts the margins outward by half the size difference so both centers match. Each
            // margin is clamped at zero.
            val dx = (params.width - buttonParams.width) / 2
            val dy = (params.height - buttonParams.height) / 2
            params.leftMargin = (buttonParams.leftMargin - dx).coerceAtLeast(0)
            params.rightMargin = (buttonParams.rightMargin - dx).coerceAtLeast(0)
            params.topMargin = (buttonParams.topMargin - dy).coerceAtLeast(0)
            params.bottomMargin = (buttonParams.bottomMargin - dy).coerceAtLeast(0)
        }

        if (params is FrameLayout.LayoutParams) {
            params.gravity = (buttonParams as FrameLayout.LayoutParams).gravity
        }
    }

    fun copyTranslation() {
        translationX = button.translationX
        translationY = button.translationY
        invalidate()
    }

    override fun getThemedColor(key: Int): Int = Theme.getColor(key, resourcesProvider)
    fun getThemeDescriptions(list: MutableList<ThemeDescription>) = theme.addDescriptions(list)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Runs any leftover cleanup first, so attaching twice never registers the listener or
        // observer twice.
        attachCleanup?.invoke()

        val observer = viewTreeObserver
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateVisibility() }
            .also { observer.addOnGlobalLayoutListener(it) }
        notificationCenter.addObserver(this, NotificationCenter.socialSendStateChanged)

        attachCleanup = {
            observer.removeOnGlobalLayoutListener(globalLayoutListener)
            notificationCenter.removeObserver(this, NotificationCenter.socialSendStateChanged)
        }

        updateVisibility()
        // Records the current state so that a state already finished at attach time does not start
        // a burst.
        lastStateEvent = isCurrentEventState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachCleanup?.invoke()
        attachCleanup = null
    }

    override fun setVisibility(newVisibility: Int) {
        val isOldVisible = visibility == VISIBLE

        super.setVisibility(newVisibility)

        val isNewVisible = newVisibility == VISIBLE
        // Only a real change matters. Hiding drops the fade to idle at once, so nothing is drawn,
        // while showing syncs with the button again.
        if (isNewVisible != isOldVisible) {
            if (isNewVisible) {
                updateVisibility()
            } else {
                isDrawVisible = false
                drawTime.start = -1
            }
        }
    }

    private fun updateVisibility() {
        if (visibility != VISIBLE) return
        val isVisible = button.visibility == VISIBLE
        if (isDrawVisible != isVisible) {
            isDrawVisible = isVisible

            val now = DrawTime.obtainNow()
            drawTime.update(now)

            if (drawTime.isActive) {
                // Mirrors the elapsed time so a half-done fade reverses from the same point. For
                // example, 300 ms into a fade-in becomes 700 ms elapsed, and the fade-out
                // continues from 0.3.
                drawTime.start = now - drawTime.start + (now - drawTime.duration)
            } else {
                // Zero marks a start pending until the next update, which is also how onDraw
                // detects a fresh fade-in.
                drawTime.start = 0
            }

            invalidate()
        }
    }

    private fun startEventAnimation() {
        eventTime.start = DrawTime.obtainNow()
        invalidate()
    }

    /**
     * A running or absent send counts as no event; any finished outcome counts as one.
     */
    private fun isCurrentEventState(): Boolean = when (socialController.getSendState(SocialController.SendTarget.Post)) {
        null, SocialController.TaskState.RUNNING -> false
        SocialController.TaskState.ERROR, SocialController.TaskState.RETRY, SocialController.TaskState.SUCCESS -> true
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.socialSendStateChanged) {
            // Notifications whose first argument is not a SendTarget are ignored.
            val target = args[0] as? SocialController.SendTarget ?: return
            if (target == SocialController.SendTarget.Post) {
                val isEvent = isCurrentEventState()
                if (isEvent && !lastStateEvent) {
                    startEventAnimation()
                    onEventListener?.onEvent()
                }
                lastStateEvent = isEvent
            }
        }
    }

    @SuppressLint("DrawAllocation", "Recycle")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Skips all drawing unless LiteMode enables the flag passed here.
        if (!LiteMode.isEnabled(32)) return

        // For example, a height of 100 and a translationY of 40 give an alpha of 0.6.
        val buttonAlpha = ((button.height - abs(button.translationY)) / button.height).coerceIn(0f, 1f)
        // NaN when the button has no height
        if (!(buttonAlpha > 0f)) return

        val now = DrawTime.obtainNow()
        // Must be read before update(), which replaces a zero start with the current time.
        val drawStart = drawTime.start == 0L && isDrawVisible
        drawTime.update(now)

        if (drawTime.isActive || isDrawVisible) {
            eventTime.update(now)
            slowdownTime.update(now)

            if (eventTime.isFinished) {
                blobSpeed = 2f
            }
            if (slowdownTime.isFinished) {
                blobSpeed = 1f
            }

            // When idle, eventTime.value is 1, so the reversed value is 0 and the burst adds no
            // padding or wave. At the burst's start it adds 0.5 padding and 0.3 wave.
            val eventTimeAccelerate = accelerate(eventTime.value)
            val eventTimeReversed = 1f - eventTimeAccelerate

            val addPadding = eventTimeReversed.lerp(0f, 0.5f)
            val animWave = eventTimeReversed.lerp(0f, 0.3f)
            val drawTimeValue = drawTime.value.let { if (isDrawVisible) it else 1f - it }

            val minSize = min(button.width.toFloat(), button.height.toFloat())
            // Fully shown with no burst, this is 0, so radii are (1+base)*r. At the start of a
            // fade-in it is -1, which collapses both blobs to the button's half-size.
            val totalPadding = drawTimeValue - 1 + addPadding

            smallBlob.setRadius(minSize * 0.5f, totalPadding, animWave)
            largeBlob.setRadius(minSize * 0.5f, totalPadding, animWave)

            smallBlob.setAlpha(buttonAlpha * drawTimeValue * 0.3f)
            largeBlob.setAlpha(buttonAlpha * drawTimeValue * 0.15f)

            if (drawStart) {
                smallBlob.generateBlob()
                largeBlob.generateBlob()
                blobSpeed = 1f
            }
            val blobsDirty = smallBlob.isDirty || largeBlob.isDirty

            // A burst runs the motion from 5 down to 2. The slowdown then eases blobSpeed to 0,
            // and settling blobs keep blobSpeed. Otherwise the blobs stay still.
            val speedTime = when {
                eventTime.isActive -> {
                    eventTimeReversed.lerp(2f, 5f)
                }
                slowdownTime.isActive -> {
                    val t = 1f - slowdownTime.value
                    accelerate(t).lerp(0f, blobSpeed)
                }
                blobsDirty -> {
                    blobSpeed
                }
                else -> 0f
            }

            if (speedTime > 0 || blobsDirty) {
                // Steps are capped at one 17 ms frame, so a long gap, such as the first frame
                // after lastBlobUpdate = 0, cannot make the blobs jump. An 8 ms frame moves about
                // half a step.
                val dt = min(17L, now - lastBlobUpdate)
                lastBlobUpdate = now
                smallBlob.update(0.22000001f * speedTime * (dt / 17f), 1f)
                largeBlob.update(0.2f * speedTime * (dt / 17f), 1f)
            }

            // The button's center in this view's coordinates, assuming both views share a parent.
            val x = (button.left - left) + button.width / 2f
            val y = (button.top - top) + button.height / 2f

            val blobsDirtyAfterUpdate = smallBlob.isDirty || largeBlob.isDirty
            smallBlob.draw(x, y, canvas, smallBlob.paint)
            largeBlob.draw(x, y, canvas, largeBlob.paint)
            // Starts the slowdown on the frame where the blobs finish settling, unless a burst is
            // still running.
            if ((blobsDirty || drawStart) && !blobsDirtyAfterUpdate && !eventTime.isActive) {
                slowdownTime.start = now
                slowdownTime.update(now)
            }

            // Schedules another frame only while some animation still has work left.
            if (drawTime.isActive || eventTime.isActive || slowdownTime.isActive || blobsDirtyAfterUpdate) {
                invalidate()
            }
        }
    }

    /**
     * A one-shot timer. update() derives value in 0..1, isActive while the duration has not
     * elapsed, and isFinished for exactly the one update that crosses the end.
     */
    private class DrawTime(val duration: Long) {
        companion object {
            fun obtainNow(): Long = SystemClock.elapsedRealtime()
        }

        /**
         * -1 means idle, which reads as finished with value 1. 0 means start at the next update,
         * and any other value is the start timestamp.
         */
        var start = -1L

        var value = 0f
            private set

        var isActive: Boolean = false
            private set

        var isFinished: Boolean = false
            private set

        fun update(now: Long) {
            // Clamped to at least 1 so a started timer is never mistaken for a pending one.
            if (start == 0L) start = now.coerceAtLeast(1)

            val dt = if (start >= 0) now - start else duration
            value = (dt.toFloat() / duration).coerceIn(0f, 1f)

            isActive = dt < duration
            isFinished = !isActive && start >= 0
            // Resetting to idle means the next update reports isFinished as false again.
            if (isFinished) {
                start = -1
            }
        }
    }

    /**
     * Tracks with one bit per point which points have not been regenerated since the radii last
     * changed.
     */
    private class Blob(private val count: Int, private val baseMin: Float, private val baseMax: Float) : BlobDrawable(count, 32) {
        private var dirtyMask: Int = 0

        val isDirty: Boolean
            get() = dirtyMask != 0

        private fun getScale(base: Float, addPadding: Float, animWave: Float): Float {
            // The extra fraction is scaled by padding+1, which is never below zero, and the wave
            // is added on top. For example, base 0.4 with padding 0 and wave 0 gives 1.4.
            return base * max(0f, addPadding + 1) + 1f + max(0f, animWave)
        }

        fun getMaxScale(addPadding: Float, animWave: Float): Float {
            return getScale(maxOf(baseMin, baseMax), addPadding, animWave)
        }

        fun setRadius(base: Float, addPadding: Float, animWave: Float) {
            val minRadius = getScale(baseMin, addPadding, animWave) * base
            val maxRadius = getScale(baseMax, addPadding, animWave) * base
            if (this.minRadius != minRadius || this.maxRadius != maxRadius) {
                this.minRadius = minRadius
                this.maxRadius = maxRadius
                // Marks every point dirty. For 7 points the mask is 127.
                dirtyMask = (1 shl count) - 1
            }
        }

        fun setAlpha(value: Float) {
            // Maps 0..1 to a paint alpha of 0..255. The small blob peaks at 0.3, which is 76.
            paint.alpha = (255 * value).toInt()
        }

        override fun generateBlob(radius: FloatArray, angle: FloatArray, index: Int) {
            super.generateBlob(radius, angle, index)
            // Clears the bit for the point just regenerated. isDirty turns false once all bits are
            // cleared.
            dirtyMask = dirtyMask and (1 shl index).inv()
        }
    }

    fun interface OnEventListener {
        fun onEvent()
    }

    companion object {
        private val accelerateInterpolator = AccelerateInterpolator()
        private fun accelerate(t: Float): Float = accelerateInterpolator.getInterpolation(t)

        /**
         * The receiver is the fraction, so 0.5f.lerp(2f, 5f) gives 3.5.
         */
        private fun Float.lerp(min: Float, max: Float): Float = AndroidUtilities.lerp(min, max, this)
    }
}
