/*
 * Chooses and animates the floating button icon for each action, and builds the bounce scale
 * animation for the button. Each setImage entry point wraps the target RLottieImageView in a State
 * and dispatches through the Target table. The result is a static drawable, a Lottie resource
 * loaded without playing, or a played Lottie transition whose duration is reported back.
 * FragmentBounce ties a Bounce animator to the fragment's NotificationCenter animation slot, and
 * getPreviousFragment finds the neighbouring fragment in the parent layout's stack.
 */
package org.telegram.ui.Components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import androidx.annotation.DrawableRes

import org.telegram.messenger.LocaleController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.ui.ActionBar.BaseFragment

enum class FloatingAction(private val titleRes: Int) {
    DONE(R.string.Done), WRITE(R.string.NewMessageTitle), SOCIAL(R.string.SocialFeed), STORIES(R.string.AccDescrCaptureStory);

    enum class Target { CONTACTS, SOCIAL }

    /**
     * Pairs the forward and reverse Lottie raw resources of one icon transition with the size
     * passed to setAnimation for both dimensions.
     */
    private enum class Animation(val open: Int, val close: Int, val size: Int) {
        WRITE_CONTACTS(R.raw.write_contacts_fab_icon, R.raw.write_contacts_fab_icon_reverse, 52),
        STORIES_CONTACTS(R.raw.write_contacts_fab_icon_camera, R.raw.write_contacts_fab_icon_reverse_camera, 56)
    }

    private class State(private val view: RLottieImageView, private val previousView: RLottieImageView?, val action: FloatingAction, val open: Boolean, animate: Boolean) {
        class Animated(var duration: Long)

        /**
         * Non-null only when animating; its duration starts at 700 and is replaced by the Lottie
         * duration once an animation actually plays.
         */
        val animated = if (animate) Animated(700L) else null

        fun setImage(@DrawableRes id: Int) = view.setImageResource(id)

        fun setLastFrame(animation: Animation) {
            // Loads the opposite-direction resource without playing it: the open state loads the
            // close animation, and the closed state loads the open one.
            val id = if (open) animation.close else animation.open
            view.setAnimation(id, animation.size, animation.size)
        }

        // Continues from the previous view's frame so the icon transition doesn't jump.
        fun setAnimation(animation: Animation) {
            if (animated != null) {
                val previous = previousView?.animatedDrawable
                // A previous view without an animated drawable leaves no frame to continue from,
                // so only the unplayed resource is loaded.
                if (previousView != null && previous == null) {
                    setLastFrame(animation)
                } else {
                    view.setAnimation(if (open) animation.open else animation.close, animation.size, animation.size)
                    val current = view.animatedDrawable!!
                    previous?.let {
                        // Suppose the new animation has 60 frames. If the previous view is at
                        // frame 59, the new one jumps to frame 59 and returns without playing, so
                        // duration stays 700. If the previous view is at frame 40, it resumes from
                        // 40 and plays.
                        if (it.currentFrame + 1 >= current.framesCount) {
                            current.setCurrentFrame(current.framesCount - 1)
                            return
                        } else current.setCurrentFrame(it.currentFrame)
                    }
                    animated.duration = current.duration
                    view.playAnimation()
                }
            } else setLastFrame(animation)
        }
    }

    /**
     * When open, DONE and SOCIAL load WRITE_CONTACTS without playing it, while WRITE and STORIES
     * play their transition. When closed, DONE and SOCIAL use static drawables.
     */
    private fun setImageContacts(state: State) {
        when {
            state.open -> 
                when (state.action) {
                    DONE -> state.setLastFrame(Animation.WRITE_CONTACTS)
                    WRITE -> state.setAnimation(Animation.WRITE_CONTACTS)
                    SOCIAL -> state.setLastFrame(Animation.WRITE_CONTACTS)
                    STORIES -> state.setAnimation(Animation.STORIES_CONTACTS)
                }
            else -> 
                when (state.action) {
                    DONE -> state.setImage(R.drawable.floating_check)
                    WRITE -> state.setAnimation(Animation.WRITE_CONTACTS)
                    SOCIAL -> state.setImage(R.drawable.floating_social)
                    STORIES -> state.setAnimation(Animation.STORIES_CONTACTS)
                }
        }
    }

    /**
     * This table never plays an animation: open is always the pencil drawable, and closed WRITE
     * and STORIES load their Lottie resource without playing it.
     */
    private fun setImageSocial(state: State) {
        when {
            state.open -> state.setImage(R.drawable.floating_pencil)
            else ->
                when (state.action) {
                    DONE -> state.setImage(R.drawable.floating_check)
                    WRITE -> state.setLastFrame(Animation.WRITE_CONTACTS)
                    SOCIAL -> state.setImage(R.drawable.floating_social)
                    STORIES -> state.setLastFrame(Animation.STORIES_CONTACTS)
                }
        }
    }

    private fun setImage(state: State, target: Target) = when (target) {
        Target.CONTACTS -> setImageContacts(state)
        Target.SOCIAL -> setImageSocial(state)
    }

    fun setImageChild(view: RLottieImageView, target: Target, open: Boolean, animate: Boolean): Long {
        val state = State(view, null, this, open, animate)
        setImage(state, target)
        // Returns the played Lottie duration, or 700 when nothing played or animate was false.
        return state.animated?.duration ?: 700L
    }

    fun setImageChildStart(view: RLottieImageView, target: Target, animate: Boolean) {
        // Never animates: the icon is set in its open state when animate is false or SharedConfig
        // has animations disabled, and in its closed state otherwise.
        setImageChild(view, target, !animate || !SharedConfig.animationsEnabled(), false)
    }

    fun setImageParent(view: RLottieImageView) {
        setImage(State(view, null, this, false, false), Target.CONTACTS)
        view.contentDescription = LocaleController.getString(titleRes)
    }

    fun setImageParentEnd(view: RLottieImageView, previousView: RLottieImageView, target: Target) =
        setImage(State(view, previousView, this, false, true), target)

    object Bounce {
        private val openScales = floatArrayOf(0.9f, 1.06f, 0.9f, 1.03f, 0.98f)
        // Each entry is the fraction of the total duration for one step. The open table has one
        // more entry than its scales, and that extra entry drives the final settle back to 1.
        private val openDurations = floatArrayOf(0.12765957f, 0.3617021f, 0.21276596f, 0.10638298f, 0.10638298f, 0.08510638f)
        private val closeScales = floatArrayOf(0.9f, 1.06f, 0.92f, 1.02f)
        private val closeDurations = floatArrayOf(35f / 180f, 40f / 180f, 35f / 180f, 45f / 180f, 0.10638298f)

        fun create(open: Boolean, duration: Long, vararg views: View): Animator {
            val (scales, durations) = if (open) openScales to openDurations else closeScales to closeDurations
            return create(views, duration, scales, durations)
        }

        // Chains one scale step per frame, settling back to 1 after the last listed scale.
        private fun create(views: Array<out View>, duration: Long, scales: FloatArray, durations: FloatArray): Animator {
            val set = AnimatorSet()
            val targets = arrayOf(View.SCALE_X, View.SCALE_Y)
            // The frame count is capped at scales plus one, so open gives 6 frames with the last
            // going to 1, and close gives 5.
            val size = scales.size + 1
            val frameCount = durations.size.coerceAtMost(size)
            var delay = 0L
            var from = 1f
            for (frame in 0 until frameCount) {
                val scale = if (frame in 0 until size - 1) scales[frame] else 1f
                val stepSet = AnimatorSet()
                var builder: AnimatorSet.Builder? = null
                for (view in views) {
                    for (target in targets) {
                        val animator = ObjectAnimator.ofFloat(view, target, from, scale)
                        builder = builder?.with(animator) ?: stepSet.play(animator)
                    }
                }
                builder?.also {
                    // Example: opening with duration 1000, frame 0 scales 1 to 0.9 over 127 with
                    // EASE_OUT, and frame 1 scales 0.9 to 1.06 over 361, starting after 127.
                    stepSet.duration = (duration * durations[frame]).toLong()
                    stepSet.interpolator = when (frame) {
                        0 -> CubicBezierInterpolator.EASE_OUT
                        frameCount - 1 -> CubicBezierInterpolator.EASE_IN
                        else -> CubicBezierInterpolator.EASE_BOTH
                    }
                    // Each step starts after the sum of the earlier step durations, so the steps
                    // play one after another inside the outer set.
                    stepSet.startDelay = delay
                    delay += stepSet.duration
                    set.play(stepSet)
                    from = scale
                }
            }
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // When the set ends, both scales are forced back to exactly 1, whatever value
                    // the last step left.
                    for (view in views) for (target in targets) target.set(view, 1f)
                }
            })
            return set
        }
    }

    class FragmentBounce(private val fragment: BaseFragment) {
        private var animator: Animator? = null
        private var index = -1

        fun onFragmentDestroy() {
            fragment.notificationCenter.onAnimationFinish(index)
        }

        fun start(open: Boolean, duration: Long, vararg views: View) {
            // Cancelling first ends the previous bounce, whose end listener releases its
            // NotificationCenter slot before a new slot is taken.
            animator?.cancel()
            // Passes the stored index and diceStickersDidLoad to setAnimationInProgress; the
            // returned index is the one onFragmentDestroy later finishes.
            index = fragment.notificationCenter.setAnimationInProgress(index, intArrayOf(NotificationCenter.diceStickersDidLoad), false)
            animator = Bounce.create(open, duration, *views).also {
                it.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        onFragmentDestroy()
                    }
                })
                it.start()
            }
        }
    }

    companion object {
        // The top of the stack unless it is the given fragment, otherwise the one below it.
        fun getPreviousFragment(fragment: BaseFragment): BaseFragment? {
            // Examples: with stack A, B and fragment B the result is A; with a fragment that is
            // not on top, it is B. A stack holding only the fragment gives null, as does a missing
            // parent layout.
            return fragment.parentLayout?.fragmentStack?.let { stack ->
                stack.lastOrNull()?.let {
                    if (it != fragment) it else null
                } ?: stack.getOrNull(stack.size - 2)
            }
        }
    }
}
