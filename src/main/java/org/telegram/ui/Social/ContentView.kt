/*
 * A frame layout that keeps one InputView at the bottom and places its other children around it.
 * addView moves the InputView and its popup views to the end of the child list. onMeasure and
 * onLayout each refresh layoutConfig and then use getMode to sort every child. Children that reach
 * below the input's top are resized or shifted to end there, and popups go just above or just
 * below the input. onInputTranslation slides the input vertically, except when popups sit above
 * it.
 */
package org.telegram.ui.Social

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.Components.SizeNotifierFrameLayout

internal class ContentView(context: Context) : SizeNotifierFrameLayout(context), InputView.ParentCallback {

    /**
     * Found by scanning the children on every read, so it is null until an InputView has been
     * added.
     */
    private val inputView: InputView?
        get() = (0 until childCount).firstNotNullOfOrNull { getChildAt(it) as? InputView }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        when {
            child is InputView ->
                when {
                    // A second InputView is rejected.
                    inputView != null -> throw IllegalStateException()
                    else -> super.addView(
                        child,
                        childCount,
                        (params as? FrameLayout.LayoutParams ?: generateDefaultLayoutParams()).apply {
                            // The input is forced to wrap its content and is added last, after
                            // every existing child.
                            height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    )
                }

            inputView?.isPopupView(child) == true -> super.addView(child, childCount, params)
            else -> super.addView(child, index, params)
        }
    }

    private enum class LayoutMode {
        IGNORE,
        OFFSET,
        POPUP_ABOVE,
        POPUP_BELOW
    }

    /**
     * During measuring a child's top is not yet known, so its measured height is compared with the
     * input's top. During layout its real bottom is used instead. With inputOffset 550, a child
     * measured at 1000 is OFFSET, and one whose bottom is at 400 is IGNORE.
     */
    private fun InputView.getMode(child: View, isMeasuring: Boolean) =
        when {
            child.visibility == GONE || child === this -> LayoutMode.IGNORE
            isPopupView(child) -> if (layoutConfig.isPopupAbove) LayoutMode.POPUP_ABOVE else LayoutMode.POPUP_BELOW
            (if (isMeasuring) child.measuredHeight else child.bottom) > layoutConfig.inputOffset -> LayoutMode.OFFSET
            else -> LayoutMode.IGNORE
        }

    private val layoutConfig = object {
        var isPopupAbove = false
            private set
        var inputOffset = 0
            private set

        // inputOffset is where the input's top sits. With totalHeight 1000, input 150 and emojiPadding
        // 300 while the keyboard is closed, the offset is 1000-450=550. Otherwise it is 850.
        fun updateWithMeasurement(inputView: InputView, totalHeight: Int) {
            // Both heights are capped at totalHeight, so the offset never goes negative.
            val inputViewHeight = inputView.measuredHeight.coerceAtMost(totalHeight)
            val estimatedInputViewHeight = (inputViewHeight + inputView.emojiPadding).coerceAtMost(totalHeight)
            // In multi-window mode popups go above the input, and the emoji padding is never
            // reserved.
            isPopupAbove = AndroidUtilities.isInMultiwindow
            inputOffset = totalHeight - when {
                isPopupAbove -> inputViewHeight
                // A keyboard under 20dp counts as closed. The padding is kept only when input plus
                // padding is still smaller than the whole height.
                measureKeyboardHeight() < AndroidUtilities.dp(20f) && estimatedInputViewHeight < totalHeight -> estimatedInputViewHeight
                else -> inputViewHeight
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure sizes every child first; the loop below re-measures only OFFSET and
        // POPUP_ABOVE children and keeps their first-pass widths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val inputView = inputView ?: return
        layoutConfig.updateWithMeasurement(inputView, measuredHeight)
        (0 until childCount).mapNotNull { getChildAt(it) }.map { child ->
            val height = when (inputView.getMode(child, true)) {
                LayoutMode.IGNORE -> return@map
                LayoutMode.OFFSET -> layoutConfig.inputOffset
                // A popup above gets the space between the status bar and the input's top, capped
                // at 320dp on tablets. For example, an offset of 550 and a status bar of 60 give
                // 490.
                LayoutMode.POPUP_ABOVE -> (layoutConfig.inputOffset - AndroidUtilities.statusBarHeight).coerceAtLeast(0).let {
                    when {
                        AndroidUtilities.isTablet() -> it.coerceAtMost(AndroidUtilities.dp(320f))
                        else -> it
                    }
                }

                LayoutMode.POPUP_BELOW -> return@map
            }
            child.measure(
                MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val inputView = inputView ?: return super.onLayout(changed, left, top, right, bottom)
        val availableHeight = bottom - top
        layoutConfig.updateWithMeasurement(inputView, availableHeight)
        // Children are laid out as if the frame ended at the input's top. With top 0, bottom 1000
        // and offset 550, the bottom passed is 550, and it is never less than top.
        super.onLayout(changed, left, top, right, (bottom + layoutConfig.inputOffset - availableHeight).coerceAtLeast(top))
        inputView.offsetTopAndBottom(layoutConfig.inputOffset - inputView.top)

        (0 until childCount).mapNotNull { getChildAt(it) }.forEach { child ->
            val isMatchHeight = isMatchHeight(child)
            when (inputView.getMode(child, false)) {
                LayoutMode.IGNORE -> return@forEach
                LayoutMode.OFFSET -> when {
                    // Match-height children keep their top and have their bottom cut to the
                    // offset; other children are shifted whole so their bottom meets it.
                    isMatchHeight -> layoutOffsetBottom(child, layoutConfig.inputOffset)
                    else -> child.offsetTopAndBottom(layoutConfig.inputOffset - child.bottom)
                }

                LayoutMode.POPUP_ABOVE -> child.offsetTopAndBottom(inputView.top - child.bottom)
                LayoutMode.POPUP_BELOW -> child.offsetTopAndBottom(inputView.bottom - child.top)
            }
        }
        // Any earlier translation is cleared after each layout.
        onInputTranslation(0f)
    }

    override fun onInputTranslation(translation: Float) {
        if (!layoutConfig.isPopupAbove) inputView?.translationY = translation
    }

    companion object {
        private fun layoutOffsetBottom(view: View, offset: Int) {
            // The bottom is clamped to the view's top, so the height never goes negative.
            view.layout(view.left, view.top, view.right, offset.coerceAtLeast(view.top))
        }

        fun isMatchHeight(view: View) = view.layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT
    }
}
