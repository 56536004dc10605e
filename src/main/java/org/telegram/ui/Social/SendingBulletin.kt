/*
 * Shows a sending-status bulletin: a spinner or a one-shot icon, a status line and an uppercase
 * Cancel/Retry button, sliding in and out through the Bulletin layout's transition. The status and
 * action setters pass new values to ImageAnimation and TextAnimation helpers. These crossfade when
 * the view was visible at the start of the current main-thread pass and switch instantly
 * otherwise, and lockedVisibility holds that reading for the pass. setVisible queues an enter or
 * exit animation, which starts at once if laid out or else from onLayout, with only one transition
 * running at a time. Transition progress is forwarded to OnTranslationListener, offset by the view
 * height.
 */
package org.telegram.ui.Social

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.util.Consumer
import kotlin.math.abs
import kotlin.math.min
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.InfiniteProgress

/**
 * Starts invisible with an undo-style button, and status and action both null, so the icon, text
 * and button are empty until set.
 */
class SendingBulletin(context: Context, resourcesProvider: Theme.ResourcesProvider) : Bulletin.LottieLayout(context, resourcesProvider) {
    private var currentStatus: Status? = null
        set(value) {
            // Equal values return early, so a repeated status never restarts an animation.
            if (field == value) {
                return
            }
            field = value
            val iconRaw = when (value) {
                Status.SUCCESS -> R.raw.forward
                Status.ERROR -> R.raw.error
                // Icon 0 makes ImageAnimation show the spinner, so SENDING and null both display
                // progress rather than a Lottie icon.
                Status.SENDING, null -> 0
            }
            val text = when (value) {
                Status.SENDING -> LocaleController.getString(R.string.AccDescrMsgSending)
                Status.SUCCESS -> LocaleController.getString(R.string.CancelLinkSuccessTitle)
                Status.ERROR -> LocaleController.getString(R.string.AccDescrMsgSendingError)
                // An empty string makes TextAnimation hide the text view instead of showing a
                // blank line.
                null -> ""
            }
            // Reads the cached visibility, so status and action changes made in the same pass
            // agree on whether to animate, even if visibility flips in between.
            val visible = lockedVisibility.getOrUpdate()
            imageAnimation.set(iconRaw, visible)
            statusAnimation[text] = visible
        }

    private var currentAction: Action? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            val text = when (value) {
                Action.CANCEL -> LocaleController.getString(R.string.Cancel)
                Action.RETRY -> LocaleController.getString(R.string.Retry)
                null -> ""
            }
            // Button text is uppercased with the app's current locale, not the system default.
            buttonAnimation.set(text.uppercase(LocaleController.getInstance().getCurrentLocale()), lockedVisibility.getOrUpdate())
        }

    private var onActionListener: OnActionListener? = null
    private var onTranslationListener: OnTranslationListener? = null

    fun setStatus(status: Status?) {
        currentStatus = status
    }

    fun setAction(action: Action?) {
        currentAction = action
    }

    fun setOnActionListener(listener: OnActionListener?) {
        onActionListener = listener
    }

    fun setOnTranslationListener(listener: OnTranslationListener?) {
        onTranslationListener = listener
    }

    private var isVisible = false
    private var isAnimationRunning = false

    private val transition = createTransition()
    private val enterEnd = Runnable { onAnimationEnd(true) }
    private val exitEnd = Runnable { onAnimationEnd(false) }
    /**
     * Reports transition progress minus the view height, so a translation equal to the height is
     * passed on as 0.
     */
    private val enterExitUpdate = Consumer { translation: Float -> this.onTranslationListener?.onTranslation(translation - this.getHeight()) }

    /**
     * Caches the first visibility reading and clears it through a posted Runnable, so every read
     * until that Runnable runs on the main looper returns the same value.
     */
    private val lockedVisibility = object : Any() {
        private var isLastVisible: Boolean? = null
        private val reset = Runnable { this.isLastVisible = null }

        fun getOrUpdate(): Boolean {
            val visible = isLastVisible
            if (visible != null) {
                return visible
            }
            val newVisible = this@SendingBulletin.getVisibility() == VISIBLE
            isLastVisible = newVisible
            this@SendingBulletin.post(reset)
            return newVisible
        }
    }

    /**
     * Initializers run in source order, so the button must be set here before the animation fields
     * below read textView and undoButton.
     */
    init {
        this.setVisibility(INVISIBLE)
        this.setButton(Bulletin.UndoButton(context, true, resourcesProvider))
    }

    private val imageAnimation = ImageAnimation()
    private val statusAnimation = TextAnimation(this.textView) { text: CharSequence -> textView.setText(text) }
    private val buttonAnimation = TextAnimation(undoButton) { text: CharSequence -> undoButton.setText(text) }

    enum class Status {
        SENDING, SUCCESS, ERROR
    }

    enum class Action {
        CANCEL, RETRY
    }

    private val undoButton: Bulletin.UndoButton
        get() = button as Bulletin.UndoButton

    /**
     * False while the button text is crossfading or an enter/exit transition runs, so taps on a
     * half-changed button are ignored.
     */
    val isInteractive: Boolean
        get() = !(buttonAnimation.isRunning || this.isAnimationRunning)

    init {
        // Attaches to a placeholder bulletin; button taps go through isInteractive before reaching
        // the action listener.
        onAttach(Bulletin.EmptyBulletin())
        undoButton.setUndoAction {
            if (this.isInteractive) {
                this.onActionListener?.onAction()
            }
        }
    }

    fun setVisible(visible: Boolean) {
        if (isVisible != visible) {
            isVisible = visible
            // Captures visibility before animateVisibility may switch the view to VISIBLE, so
            // status changes made right after setVisible(true) in this pass apply without
            // animation, while the view was still hidden.
            lockedVisibility.getOrUpdate()
            if (this.isLaidOut) {
                this.animateVisibility()
            }
        }
    }

    /**
     * At most one transition runs; a request made meanwhile is picked up by onAnimationEnd
     * comparing isVisible with the finished direction.
     */
    private fun animateVisibility() {
        if (isAnimationRunning) {
            return
        }
        isAnimationRunning = true
        if (isVisible) {
            setVisibility(VISIBLE)
            transition.animateEnter(this, null, enterEnd, enterExitUpdate, 0)
        } else {
            transition.animateExit(this, null, exitEnd, enterExitUpdate, 0)
        }
    }

    /**
     * Example: setVisible(false) during an enter leaves isVisible false, so when the enter ends
     * (enter true) an exit starts. Only a finished exit that still matches the request hides the
     * view.
     */
    private fun onAnimationEnd(enter: Boolean) {
        isAnimationRunning = false
        if (isVisible != enter) {
            animateVisibility()
        } else if (!enter) {
            setVisibility(INVISIBLE)
        }
    }

    /**
     * Width is always forced EXACTLY: kept under EXACTLY, capped at 360dp under AT_MOST (e.g.
     * 800px allowed, 720px at density 2 gives 720), and 360dp when unspecified.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val targetWidth = AndroidUtilities.dp(360f)
        val newWidthMeasureSpec: Int = MeasureSpec.makeMeasureSpec(
            when (MeasureSpec.getMode(widthMeasureSpec)) {
                MeasureSpec.EXACTLY -> widthSize
                MeasureSpec.AT_MOST -> min(targetWidth, widthSize)
                else -> targetWidth
            },
            MeasureSpec.EXACTLY,
        )
        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Starts visibility requests that setVisible deferred because the view had not been laid out
     * yet.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!isAnimationRunning && isVisible != (visibility == VISIBLE)) {
            animateVisibility()
        }
    }

    fun getTimeout(hasAction: Boolean): Long {
        // Milliseconds; bulletins with an action button stay longer to give time to tap it.
        return if (hasAction) 2750L else 1500L
    }

    /**
     * iconRes is the requested icon and iconResAnimation the one being shown or animated to. When
     * a run ends, startAnimation runs again to catch up with any newer request.
     */
    private inner class ImageAnimation {
        private val progress = ProgressDrawable()
        private var animator: ValueAnimator? = null
        private var iconRes: Int = 0
        private var iconResAnimation: Int = 0

        init {
            imageView.setImageDrawable(progress)
        }

        operator fun set(iconRes: Int, animated: Boolean) {
            this.iconRes = iconRes
            // Clears the field before cancel, so the end callback fired by cancel fails the
            // identity check and does not start a new run.
            if (!animated) {
                iconResAnimation = iconRes
                animator?.let {
                    animator = null
                    it.cancel()
                }
                // Value 1 applies the final state at once: the Lottie icon starts playing, or the
                // spinner shows at full alpha.
                applyValue(1f, false)
            } else {
                startAnimation()
            }
        }

        private fun startAnimation() {
            if (animator != null || iconResAnimation == iconRes) {
                return
            }
            iconResAnimation = iconRes
            ValueAnimator.ofFloat(0f, 1f).apply {
                // Icon transitions take 225ms. Going back to the spinner takes 450ms: the old
                // image fades out over the first half and the spinner fades in over the second.
                duration = if (iconResAnimation != 0) 225L else 450L
                interpolator = CubicBezierInterpolator.EASE_OUT_QUINT
                addListener(listener)
                addUpdateListener(listener)
                start()
            }.also {
                animator = it
            }
        }

        /**
         * Returns true once the target image is installed, after which the listener passes
         * isNewImageSet=true and only spinner alpha may still change. For an icon, the spinner or
         * old image fades out and the Lottie is set from 0.99, not 1, because the last frame may
         * stop just short of 1.
         */
        private fun applyValue(value: Float, isNewImageSet: Boolean): Boolean {
            if (iconResAnimation != 0) {
                val progressAlpha = (1.0f - value).coerceIn(0.0f, 1.0f)
                if (imageView.drawable == progress) {
                    imageView.alpha = 1.0f
                    progress.alpha = (progressAlpha * 255).toInt()
                    progress.invalidateSelf()
                } else if (!isNewImageSet) {
                    imageView.alpha = progressAlpha
                }
                if (!isNewImageSet && value >= 0.99f) {
                    imageView.alpha = 1.0f
                    setAnimation(iconResAnimation, 36, 36)
                    imageView.playAnimation()
                    return true
                }
                return false
            }
            // For the spinner, e.g. value 0.25 gives image alpha 0.5, and value 0.75 gives spinner
            // alpha (0.25*2)*255 = 127.
            return if (value >= 0.5f) {
                progress.alpha = ((value - 0.5f) * 2f).coerceIn(0.0f, 1.0f).times(255).toInt()
                progress.invalidateSelf()
                if (!isNewImageSet) {
                    imageView.alpha = 1.0f
                    imageView.setImageDrawable(progress)
                    true
                } else {
                    false
                }
            } else {
                imageView.alpha = ((0.5f - value) * 2f).coerceIn(0.0f, 1.0f)
                false
            }
        }

        private val listener = object : AnimatorListenerAdapter(), ValueAnimator.AnimatorUpdateListener {
            // Starts true and resets on each onAnimationStart, because this one listener object is
            // shared by every animator run.
            private var isNewImageSet: Boolean = true

            override fun onAnimationStart(animation: Animator) {
                isNewImageSet = false
            }

            override fun onAnimationEnd(animation: Animator) {
                if (animator != animation) {
                    return
                }
                animator = null
                startAnimation()
            }

            override fun onAnimationUpdate(animation: ValueAnimator) {
                if (applyValue(animation.animatedValue as Float, isNewImageSet)) {
                    isNewImageSet = true
                }
            }
        }
    }

    /**
     * Fades the view out while sliding it up by a quarter of its height, swaps the text at the
     * midpoint, then fades it back in from below. nextText is a pending request and animatingText
     * the text the current run will show.
     */
    private class TextAnimation(private val view: View, private val setText: (CharSequence) -> Unit) {
        private var currentText: String = ""
        private var animator: ValueAnimator? = null

        private var nextText: String? = null
        private var animatingText: String? = null

        init {
            applyText(currentText)
        }

        val isRunning: Boolean
            get() = animator != null

        operator fun set(text: String, animated: Boolean) {
            if (!animated) {
                animatingText = null
                nextText = null
                animator?.let {
                    animator = null
                    it.cancel()
                }
                applyValue(1f)
                applyText(text)
            } else {
                // Skips the request when nothing is queued and the text already shown or being
                // animated to is the same.
                if (nextText == null && (animatingText ?: currentText) == text) {
                    return
                }
                nextText = text
                startAnimation()
            }
        }

        private fun startAnimation() {
            if (animator != null) {
                return
            }
            // Takes the pending text, or keeps one still set after a cancelled run, and does
            // nothing when neither exists.
            animatingText = nextText ?: animatingText
            nextText = null
            if (animatingText == null) {
                return
            }
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 450L
                interpolator = CubicBezierInterpolator.EASE_OUT_QUINT
                addListener(listener)
                addUpdateListener(listener)
                start()
            }.also {
                animator = it
            }
        }

        /**
         * Example: value 0.25 gives alpha 0.5 and translationY -height/8. Value 0.75 gives alpha
         * 0.5 and +height/8, after the new text was applied on the first frame at or past 0.5.
         */
        private fun applyValue(value: Float) {
            val reversed = value >= 0.5f
            val alpha = abs((value - 0.5f) * 2f)
            view.apply {
                this.alpha = alpha.coerceIn(0f, 1f)
                this.translationY = (1f - alpha) * (if (reversed) 1f else -1f) * view.height / 4f
            }
            if (reversed) {
                animatingText?.also {
                    animatingText = null
                    applyText(it)
                }
            } else {
                // Before the midpoint, a newer request replaces the target within the same run.
                // After it, the request stays in nextText for a follow-up run.
                nextText?.also {
                    animatingText = it
                    nextText = null
                }
            }
        }

        private fun applyText(text: String) {
            currentText = text
            setText(text)
            // INVISIBLE rather than GONE keeps the layout stable while text is empty.
            view.visibility = if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }

        private val listener = object : AnimatorListenerAdapter(), ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationEnd(animation: Animator) {
                if (animator != animation) {
                    return
                }
                animator = null
                // Chains straight into a run for any text requested after the midpoint.
                animatingText = nextText
                nextText = null
                startAnimation()
            }

            override fun onAnimationUpdate(animation: ValueAnimator) {
                applyValue(animation.animatedValue as Float)
            }
        }
    }

    /**
     * Spinner drawable sized from its bounds, e.g. 108px bounds give radius 108/4/1.5 = 18, drawn
     * at scale 1.5. The InfiniteProgress is recreated only when the radius changes.
     */
    private inner class ProgressDrawable : Drawable() {
        private var progress: InfiniteProgress? = null
        private var currentAlpha = 255
        private var lastRadius = -1

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val radius = (min(bounds.width(), bounds.height()) / 4f / 1.5f).toInt()
            if (lastRadius != radius) {
                lastRadius = radius
                progress = InfiniteProgress(radius)
            }
            progress?.apply {
                val centerX = bounds.centerX()
                val centerY = bounds.centerY()
                // Takes its color from the status text so the spinner matches the current theme.
                setColor(textView.textColors.defaultColor)
                setAlpha(currentAlpha / 255f)
                draw(canvas, centerX.toFloat(), centerY.toFloat(), 1.5f)
                // Invalidating from draw requests the next frame, so the spinner keeps turning as
                // long as it is drawn.
                invalidateSelf()
            }
        }

        override fun getAlpha(): Int {
            return currentAlpha
        }

        override fun setAlpha(alpha: Int) {
            // Stored alpha is applied on the next draw, which is why callers invalidate after
            // setting it.
            currentAlpha = alpha
        }

        override fun setColorFilter(filter: ColorFilter?) {
        }

        override fun getOpacity(): Int {
            return PixelFormat.TRANSPARENT
        }
    }

    fun interface OnActionListener {
        fun onAction()
    }

    fun interface OnTranslationListener {
        fun onTranslation(translation: Float)
    }
}
