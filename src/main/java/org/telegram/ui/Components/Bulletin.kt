/*
 * Builds a bottom message bar from nested layouts: Layout gives the padded rounded box and a slide
 * Transition, ButtonLayout adds an optional trailing Button, and LottieLayout adds an animation
 * and a single text line that stops short of that button. A Bulletin is tied to a layout only
 * through onAttach.
 */
package org.telegram.ui.Components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.util.Consumer
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

/** A short message bar at the bottom of a screen, built from a [Layout]. */
open class Bulletin {

    /** A bulletin that only gives its layout something to be attached to. */
    class EmptyBulletin : Bulletin()

    /**
     * The bar: a rounded dark box at the bottom centre of a frame. It slides in from below and
     * out again through its [Transition].
     */
    open class Layout(context: Context, resourcesProvider: Theme.ResourcesProvider?) : FrameLayout(context) {
        /**
         * Assigned only through onAttach; null until then.
         */
        var bulletin: Bulletin? = null
            private set

        init {
            // These are FrameLayout params, so the bottom-centre gravity takes effect in a
            // FrameLayout parent; a caller may replace them.
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            val inset = AndroidUtilities.dp(8f)
            background = InsetDrawable(GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dp(10f).toFloat()
                setColor(Theme.getColor(Theme.key_undo_background, resourcesProvider))
            }, inset)
            // Padding equals the background inset, so children sit inside the rounded box rather
            // than on its transparent margin.
            setPadding(inset, inset, inset, inset)
        }

        fun onAttach(bulletin: Bulletin) {
            this.bulletin = bulletin
        }

        /**
         * Each call gives a new DefaultTransition, which holds no state.
         */
        fun createTransition(): Transition = DefaultTransition()

        interface Transition {
            /** Slides the layout in; onUpdate gets its translation on every frame. */
            fun animateEnter(layout: Layout, startAction: Runnable?, endAction: Runnable?, onUpdate: Consumer<Float>?, bottomOffset: Int)

            fun animateExit(layout: Layout, startAction: Runnable?, endAction: Runnable?, onUpdate: Consumer<Float>?, bottomOffset: Int)
        }

        /** Moves the layout between its height (plus the offset) below its place and its place. */
        class DefaultTransition : Transition {
            /**
             * Enter runs from fully below to 0: a layout 150px high with a 20px offset starts at
             * translationY 170.
             */
            override fun animateEnter(layout: Layout, startAction: Runnable?, endAction: Runnable?, onUpdate: Consumer<Float>?, bottomOffset: Int) =
                animate(layout, (layout.height + bottomOffset).toFloat(), 0f, startAction, endAction, onUpdate)

            /**
             * Exit starts from the current translationY, so an exit begun during the enter carries
             * on from where the bar is.
             */
            override fun animateExit(layout: Layout, startAction: Runnable?, endAction: Runnable?, onUpdate: Consumer<Float>?, bottomOffset: Int) =
                animate(layout, layout.translationY, (layout.height + bottomOffset).toFloat(), startAction, endAction, onUpdate)

            private fun animate(layout: Layout, from: Float, to: Float, startAction: Runnable?, endAction: Runnable?, onUpdate: Consumer<Float>?) {
                // The start value is applied and reported before the animator runs, so no frame
                // shows the bar at its old place.
                layout.translationY = from
                onUpdate?.accept(from)
                ValueAnimator.ofFloat(from, to).apply {
                    // 225ms with deceleration, the same for enter and exit.
                    duration = 225
                    interpolator = DecelerateInterpolator()
                    addUpdateListener {
                        layout.translationY = it.animatedValue as Float
                        onUpdate?.accept(layout.translationY)
                    }
                    // Android calls onAnimationEnd after a cancel too, so endAction runs either
                    // way.
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            startAction?.run()
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            endAction?.run()
                        }
                    })
                    // The animator is not kept anywhere, so nothing here can cancel it.
                    start()
                }
            }
        }
    }

    /** A layout with a button at its end. */
    open class ButtonLayout(context: Context, resourcesProvider: Theme.ResourcesProvider?) : Layout(context, resourcesProvider) {
        private var buttonView: Button? = null

        val button: Button?
            get() = buttonView

        fun setButton(button: Button?) {
            // The old button is removed first, so at most one is attached; passing null just
            // removes it.
            buttonView?.let { removeView(it) }
            buttonView = button
            if (button != null) {
                // Pinned to the end and as tall as the bar.
                addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))
            }
        }
    }

    /** An animation at the start, a text and an optional button. */
    open class LottieLayout(context: Context, resourcesProvider: Theme.ResourcesProvider?) : ButtonLayout(context, resourcesProvider) {
        val imageView = RLottieImageView(context)
        val textView = TextView(context)

        init {
            addView(imageView, LayoutHelper.createFrame(56, 48, Gravity.START or Gravity.CENTER_VERTICAL, 0f, 0f, 0f, 0f))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            textView.setTextColor(Theme.getColor(Theme.key_undo_infoColor, resourcesProvider))
            textView.isSingleLine = true
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            // The animation takes a 56 by 48dp box at the start, and the text's 56dp start margin
            // keeps it clear of that box.
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL, 56f, 8f, 8f, 8f))
        }

        fun setAnimation(resId: Int, width: Int, height: Int) {
            imageView.setAnimation(resId, width, height)
        }

        /**
         * The button is measured before super so its width is known: a 100px button makes the
         * text's end margin 8dp plus 100px, and the text ellipsizes before the button.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The text ends where the button starts.
            val end = button?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec); it.measuredWidth } ?: 0
            (textView.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = AndroidUtilities.dp(8f) + end
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Base type for what ButtonLayout holds; it adds nothing to FrameLayout.
     */
    abstract class Button(context: Context) : FrameLayout(context)

    /** A text button that runs the undo action when tapped; only the text form exists here. */
    class UndoButton(context: Context, text: Boolean, resourcesProvider: Theme.ResourcesProvider?) : Button(context) {
        private val textView = TextView(context)
        private var undoAction: Runnable? = null

        init {
            // Passing false for text throws IllegalArgumentException at construction.
            require(text) { "only the text form of the undo button exists" }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            textView.typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
            textView.setTextColor(Theme.getColor(Theme.key_undo_cancelColor, resourcesProvider))
            textView.gravity = Gravity.CENTER
            textView.setPadding(AndroidUtilities.dp(16f), 0, AndroidUtilities.dp(16f), 0)
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 0f, 0f, 0f, 0f))
            // A ripple selector over the whole button gives the touch feedback.
            background = Theme.createSelectorDrawable(0x20ffffff, Theme.RIPPLE_MASK_ALL)
            // A tap with no action set does nothing.
            setOnClickListener { undoAction?.run() }
        }

        fun setText(text: CharSequence?) {
            textView.text = text
        }

        fun setUndoAction(action: Runnable?) {
            undoAction = action
        }
    }
}
