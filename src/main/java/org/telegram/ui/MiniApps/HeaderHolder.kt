/*
 * A RecyclerView header row that shows a greeting chosen by the hour, an optional message and an
 * optional widget. The title and message are painted with gradients derived from the theme. The
 * row also paints the strip above its top edge for HeaderBackground. Each bind must call update,
 * which refreshes the colors before setting the texts. ShaderTextView stretches a unit gradient
 * over its text layout. Layout shifts the row down and clips both drawing and touches to the part
 * that stays visible.
 */
package org.telegram.ui.MiniApps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.graphics.withTranslation
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import kotlin.math.max

import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.LocaleController
import org.telegram.messenger.LocaleController.isRTL
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper.createFrame
import org.telegram.ui.Components.LayoutHelper.createLinear

/**
 * itemView is a Layout, a vertical LinearLayout padded by padding dp on the top and sides and 30
 * dp at the bottom.
 */
internal class HeaderHolder(
    parent: ViewGroup,
    private val resourcesProvider: MiniAppTheme.ResourcesProvider,
    widgetBindingCache: WidgetBinding.Cache,
    padding: Int,
) : RecyclerView.ViewHolder(Layout(parent.context)),
    ListAdapter.SwipeBackHolder,
    HeaderBackground.Header
{
    // These hold the last applied gradient endpoints, so updateColors rebuilds a shader only when
    // a theme color actually changes.
    private var textColor1 = 0
    private var textColor2 = 0
    private var titleColor1 = 0
    private var titleColor2 = 0
    // Top padding, reported to HeaderBackground as how far the rounded background extends above
    // the content.
    override val roundOffset get() = itemView.paddingTop
    // For the parent's last child, bottom reaches at least the parent height plus 8 dp, so the
    // background covers the space under a short list. For example, bottom 300 in a 500-tall parent
    // gives 500 + 8dp + roundOffset. Other rows, or a row with no parent, use their own bottom
    // plus roundOffset.
    override val bottom get() = ((itemView.parent as ViewGroup?)?.let { p ->
        when (p.childCount - 1) {
            p.indexOfChild(itemView) -> max(itemView.bottom, p.height) + dp(4F) + dp(4F)
            else -> itemView.bottom
        }
    } ?: itemView.bottom) + roundOffset

    private val gradient = HeaderGradient()
    private val titleHsl = FloatArray(3)
    // Theme.getAccentColors fills five shades; only indices 1 and 3 feed the title gradient.
    private val titleColors = IntArray(5)
    private val title: ShaderTextView
    private val text: ShaderTextView
    private val widgetHolder: WidgetHolder

    init {
        with(itemView as LinearLayout) {
            orientation = LinearLayout.VERTICAL
            layoutParams = createFrame(MATCH_PARENT, WRAP_CONTENT.toFloat())
            dp(padding.toFloat()).let { setPadding(it, it, it, dp(30F)) }

            title = createShaderText(context).apply {
                gravity = if (isRTL) Gravity.RIGHT else Gravity.LEFT
                addView(this, createLinear(MATCH_PARENT, WRAP_CONTENT))
            }
            text = createShaderText(context).apply {
                gravity = if (isRTL) Gravity.RIGHT else Gravity.LEFT
                setMaxLines(5)
                addView(this, createLinear(MATCH_PARENT, WRAP_CONTENT))
            }
            widgetHolder = WidgetHolder(
                this,
                resourcesProvider,
                widgetBindingCache,
                true,
            ).apply {
                // Inside apply, itemView is the WidgetHolder's view, added below the message with
                // a top margin of padding dp.
                addView(itemView, createLinear(MATCH_PARENT, WRAP_CONTENT, 0F, dp(padding.toFloat()).toFloat(), 0F, 0F))
            }
        }
    }

    // The white color is only a base: once updateShader runs, the paint's shader supplies the
    // visible colors.
    private fun createShaderText(context: Context) = ShaderTextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42F)
        setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    // Draws above the row's top: the canvas is shifted up by 8 dp. In imprecise mode it draws an 8
    // dp fading strip with a centered 24×4 dp dragger pill. Otherwise it fills the region from the
    // original top down through the top padding with a solid color.
    override fun drawFromBottom(
        canvas: Canvas,
        width: Int,
        imprecise: Boolean,
        paint: Paint,
    ) {
        val draggerSize = dp(24F)
        val start = dp(4F).let { it + dp(4F) }
        // Asking for the strip height every frame keeps the cached shader valid across draws.
        val (shader, color) = gradient(start)
        canvas.withTranslation(
            0F,
            -start.toFloat(),
        ) {
            if (imprecise) {
                // An opaque color keeps the shader's own alpha from being scaled down by the
                // paint's alpha.
                paint.color = Color.WHITE
                paint.shader = shader
                drawRect(
                    0F,
                    0F,
                    width.toFloat(),
                    start.toFloat(),
                    paint,
                )
                // The shader must be cleared, otherwise the dragger would be filled with the
                // gradient instead of the widget background color.
                paint.shader = null
                paint.color = Theme.getColor(MiniAppTheme.Key.WIDGET_BACKGROUND.value, resourcesProvider)
                drawRoundRect(
                    (width - draggerSize) / 2F,
                    0F,
                    (width + draggerSize) / 2F,
                    dp(4F).toFloat(),
                    dp(4F) / 2F,
                    dp(4F) / 2F,
                    paint,
                )
            } else {
                // This uses the same color the gradient reaches at its bottom edge.
                paint.color = color
                drawRect(
                    0F,
                    start.toFloat(),
                    width.toFloat(),
                    (start + roundOffset).toFloat(),
                    paint,
                )
            }
        }
    }

    // The greeting uses the device's current local hour; hours 21 through 4 all fall to the night
    // greeting.
    fun update(widget: WidgetBinding.Widget?) {
        updateColors()
        title.setText(
            when (Calendar
                .getInstance()
                .get(Calendar.HOUR_OF_DAY)
            ) {
                in 5 until 12 -> LocaleController.getString(R.string.MiniAppGoodMorning)
                in 12 until 17 -> LocaleController.getString(R.string.MiniAppGoodAfternoon)
                in 17 until 21 -> LocaleController.getString(R.string.MiniAppGoodEvening)
                else -> LocaleController.getString(R.string.MiniAppGoodNight)
            },
        )
        val message = widget?.item?.message
        text.setText(message)
        // A null message also hides the view, so it takes no space in the vertical layout.
        text.isGone = message == null
        widgetHolder.itemView.isGone = widget == null
        // The holder is still updated with null, so it drops any previous widget's content.
        widgetHolder.update(widget)
    }

    private fun updateColors() {
        val buttonColor = Theme.getColor(MiniAppTheme.Key.BUTTON_BACKGROUND.value, resourcesProvider)
        titleHsl.let {
            ColorUtils.colorToHSL(buttonColor, it)
            // Saturation is scaled by 4/3 and lightness by 6/5, then clamped; for example,
            // lightness 0.9 becomes 1.08 and is clamped to 1.
            it[1] = (it[1] * 4F / 3F).coerceIn(0F, 1F)
            it[2] = (it[2] * 6F / 5F).coerceIn(0F, 1F)
            // titleHsl is the same array as it, so this converts the adjusted values.
            ColorUtils.HSLToColor(titleHsl)
        }.let {
            val colors = titleColors
            Theme.getAccentColors(it, colors)
            val c1 = colors[1]
            val c2 = colors[3]
            if (titleColor1 != c1 || titleColor2 != c2) {
                titleColor1 = c1
                titleColor2 = c2
                // The horizontal gradient is in unit coordinates; ShaderTextView scales it to the
                // layout width so it spans the whole title.
                title.updateShader(
                    LinearGradient(
                        0F,
                        0F,
                        1F,
                        0F,
                        intArrayOf(
                            c1,
                            c2,
                        ),
                        null,
                        Shader.TileMode.CLAMP,
                    ),
                )
            }
        }
        val c1 = Theme.getColor(MiniAppTheme.Key.HEADER_TEXT.value, resourcesProvider)
        // The second color lies halfway between the header background and the text color, so the
        // message fades toward the background.
        val c2 = ColorUtils.blendARGB(
            Theme.getColor(MiniAppTheme.Key.HEADER_BACKGROUND.value, resourcesProvider),
            c1,
            .5F,
        )
        if (textColor1 == c1 && textColor2 == c2) return
        textColor1 = c1
        textColor2 = c2
        // The vertical unit gradient is scaled to the layout height, fading from the first line to
        // the last.
        text.updateShader(
            LinearGradient(
                0F,
                0F,
                0F,
                1F,
                intArrayOf(
                    c1,
                    c2,
                ),
                null,
                Shader.TileMode.CLAMP,
            ),
        )
    }

    // With the widget hidden, swipe-back is always allowed. Otherwise the point is moved into the
    // widget's frame, after removing this row's translation and the widget's offset, and the
    // widget decides.
    override fun isSwipeBackEnabled(x: Float, y: Float) =
        widgetHolder.itemView.isGone || widgetHolder.isSwipeBackEnabled(
            (x - itemView.translationX) - widgetHolder.itemView.left,
            (y - itemView.translationY) - widgetHolder.itemView.top,
        )

    private class ShaderTextView(context: Context) : TextView(context) {
        private val shaderMatrix = Matrix()
        private var oldWidth = 0
        private var oldHeight = 0

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            updateSize(false)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            updateSize(false)
        }

        // The layout is null before the first measure, and nothing happens then. force is needed
        // after a new shader, because that shader starts with an identity local matrix even when
        // the size is unchanged.
        private fun updateSize(force: Boolean) {
            layout?.let { layout ->
                val w = layout.width
                val h = layout.height
                if (force || oldWidth != w || oldHeight != h) {
                    oldWidth = w
                    oldHeight = h
                    shaderMatrix.setScale(
                        layout.width.toFloat(),
                        layout.height.toFloat(),
                    )
                    // The scale maps the unit gradient onto the text layout; for example, a
                    // 300×120 layout stretches 0..1 to 0..300 horizontally.
                    paint.shader?.setLocalMatrix(shaderMatrix)
                }
            }
        }

        fun updateShader(shader: Shader) {
            paint.shader = shader
            updateSize(true)
        }
    }

    // Layout keeps its own copy of the clip so touch handling matches the clipped drawing.
    private class Layout(context: Context) : LinearLayout(context) {
        private val clipBounds = Rect()
        private var isClipBounds = false

        /**
         * Clip bounds are set only through super from updateTranslation; any outside call throws.
         */
        override fun setClipBounds(clipBounds: Rect?) =
            throw UnsupportedOperationException()

        /**
         * With no clip active every point passes; otherwise the right and bottom edges are
         * exclusive.
         */
        private fun isInClipBounds(ev: MotionEvent) =
            !isClipBounds || ev.x >= clipBounds.left && ev.x < clipBounds.right && ev.y >= clipBounds.top && ev.y < clipBounds.bottom

        override fun onInterceptTouchEvent(ev: MotionEvent) =
            isInClipBounds(ev) && super.onInterceptTouchEvent(ev)

        /**
         * Touches outside the visible region are reported as unhandled, so this row does not
         * consume them.
         */
        override fun dispatchTouchEvent(ev: MotionEvent) =
            isInClipBounds(ev) && super.dispatchTouchEvent(ev)

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            updateTranslation()
        }



        /**
         * offsetTopAndBottom moves the view without a layout pass, as during scrolling, so the
         * translation must be recomputed here too.
         */
        override fun offsetTopAndBottom(offset: Int) {
            super.offsetTopAndBottom(offset)
            updateTranslation()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            updateTranslation()
        }

        // Shifts the header down by half of its part above the parent and clips off the shifted-out bottom
        private fun updateTranslation() {
            // Take a 400-tall row in a 1000-tall parent at top -100: min(600, 0) is 0, 0 - (-100)
            // is 100, and halving gives t = 50, so the clip keeps 0..350. With no View parent,
            // nothing changes.
            val t = ((parent as? View ?: return).let { max(0, (it.height - height).coerceAtMost(0) - top) / 2 })
            translationY = t.toFloat()
            // When t is 0 the clip is removed, so drawing and touches cover the whole row again.
            if (t > 0) {
                clipBounds.set(0, 0, width, height - t)
                super.setClipBounds(clipBounds)
                isClipBounds = true
            } else {
                super.setClipBounds(null)
                isClipBounds = false
            }
        }
    }
}
