/*
 * A RecyclerView row that shows a cached widget view above a one-line action button, inside a
 * vertical LinearLayout. update() gets the binding for the widget's description id from the shared
 * cache and moves its view into this row. It then hands the widget to the binding, shows the
 * button only when the item has an action, and re-themes everything through updateColors(). Pinned
 * rows paint an accent gradient behind the button, and other rows use the secondary widget
 * background. Two outline providers give rounded, shadowed corners, and swipe-back checks are
 * passed on to the binding.
 */
package org.telegram.ui.MiniApps

import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.MiniApps.MiniAppTheme.Key
import org.telegram.ui.MiniApps.MiniAppTheme.ResourcesProvider

internal class WidgetHolder(
    parent: ViewGroup,
    private val resourcesProvider: ResourcesProvider,
    private val widgetBindingCache: WidgetBinding.Cache,
    private val isPinned: Boolean
) : RecyclerView.ViewHolder(LinearLayout(parent.context)), ListAdapter.SwipeBackHolder {

    /**
     * Comes from a cache that other holders share, so its view may still be attached to another
     * row when this holder obtains it.
     */
    private var binding: WidgetBinding? = null
    private val actionButton: TextView
    /**
     * Built only on first use, which happens only in the pinned branch of updateColors(). The
     * array is filled in place by Theme.getAccentColors and then set on the drawable.
     */
    private val actionGradient by lazy {
        val colors = IntArray(2)
        colors to GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    val lastOffsets = Rect()

    fun update(widget: WidgetBinding.Widget?) {
        val rootLayout = itemView as LinearLayout
        val prevBinding = binding
        // Null whenever widget is null, so the next steps skip all binding work for an empty row.
        binding = widget?.let { widgetBindingCache.obtain(it.description.id) }
        if (binding != prevBinding) {
            // The old view is removed only if it is still in this row; if another holder has
            // already taken it, its parent differs and it stays where it is.
            prevBinding?.takeIf { it.view.parent == rootLayout }?.let { prevBinding ->
                rootLayout.removeView(prevBinding.view)
            }
        }
        binding?.takeIf { it.view.parent != rootLayout }?.let { binding ->
            AndroidUtilities.removeFromParent(binding.view)
            // Index 0 keeps the widget above the action button that init added.
            rootLayout.addView(binding.view, 0, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 0))
        }
        // With a safe-call assignment the right side is evaluated only when binding is non-null,
        // which happens only for a non-null widget, so the !! cannot fail here.
        binding?.widget = widget!!
        binding?.view?.apply {
            clipToOutline = true
            // Half the row's elevation, so 8dp gives the widget 4dp.
            elevation = rootLayout.elevation / 2
            outlineProvider = WidgetOutlineProvider
        }
        if (widget != null && widget.item.action != null) {
            actionButton.visibility = View.VISIBLE
            // Locale.ROOT keeps the uppercasing the same on every device locale.
            actionButton.text = widget.item.action.value.uppercase(Locale.ROOT)
        } else {
            actionButton.visibility = View.GONE
        }
        updateColors()
    }

    private fun updateColors() {
        val backgroundColor = Theme.getColor(Key.WIDGET_BACKGROUND.value, resourcesProvider)
        if (isPinned) {
            val (colors, drawable) = actionGradient
            Theme.getAccentColors(
                Theme.getColor(Key.BUTTON_BACKGROUND.value, resourcesProvider),
                colors
            )
            drawable.colors = colors
            itemView.background = drawable
            val textColor = Theme.getColor(Key.BUTTON_TEXT.value, resourcesProvider)
            actionButton.setTextColor(textColor)
            arrowDrawable.setTint(textColor)
        } else {
            val textColor = Theme.getColor(Key.WINDOW_TEXT.value, resourcesProvider)
            val buttonColor = Theme.getColor(Key.WIDGET_BACKGROUND_SECONDARY.value, resourcesProvider)
            // The background may be a GradientDrawable or a plain color, or null on first bind;
            // only a GradientDrawable is recolored in place.
            itemView.background.let {
                if (it is GradientDrawable) {
                    it.setColor(buttonColor)
                } else {
                    itemView.setBackgroundColor(buttonColor)
                }
            }
            actionButton.setTextColor(textColor)
            arrowDrawable.setTint(textColor)
        }
        // Refreshes the button's selector ripple color each time the theme is applied.
        Theme.setSelectorDrawableColor(
            actionButton.background,
            Theme.getColor(Theme.key_listSelector),
            true
        )
        binding?.updateColors(backgroundColor, resourcesProvider.createTheme())
    }

    /**
     * While the widget ends above the parent's bottom (the button is showing below it), the
     * outline's top extends 12dp above the view. Only the bottom corners are rounded, and the
     * shadow uses alpha 0.2. Otherwise the outline is a plain rect with zero alpha, which casts no
     * shadow.
     */
    private object WidgetOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            (view.parent as? View)?.let { parent ->
                if (view.bottom < parent.height) {
                    AndroidUtilities.dp(12f).let {
                        outline.setRoundRect(0, -it, view.width, view.height, it.toFloat())
                        outline.alpha = .2f
                    }
                    return
                }
            }
            outline.setRect(0, 0, view.width, view.height)
            outline.alpha = .0f
        }
    }

    private val arrowDrawable: Drawable

    init {
        val layout = itemView as LinearLayout
        layout.apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            clipToOutline = true
            elevation = AndroidUtilities.dp(8f).toFloat()
            outlineProvider = HolderOutlineProvider
        }
        actionButton = TextView(layout.context)
        actionButton.apply {
            typeface = AndroidUtilities.getTypeface("fonts/vcr_osd_mono.ttf")
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            setPadding(AndroidUtilities.dp(16f), AndroidUtilities.dp(12f), AndroidUtilities.dp(16f), 0)
            gravity = Gravity.CENTER_VERTICAL or if (LocaleController.isRTL) Gravity.RIGHT else Gravity.LEFT
            maxLines = 1
        }
        // mutate() lets setTint in updateColors() change only this holder's copy of the arrow.
        arrowDrawable = ContextCompat.getDrawable(layout.context, R.drawable.ic_vcr_arrow)!!.mutate()
        actionButton.apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(if (LocaleController.isRTL) arrowDrawable else null, null, if (LocaleController.isRTL) null else arrowDrawable, null)
            compoundDrawablePadding = AndroidUtilities.dp(16f)
            background = Theme.getSelectorDrawable(false)
            setOnClickListener { binding?.onActionClick() }
        }
        // The height is 60 with a -12 top margin, so the button slides 12dp under the widget's
        // rounded bottom. Its 12dp top padding keeps the text clear of that overlap.
        layout.addView(actionButton, LayoutHelper.createLinear(
            ViewGroup.LayoutParams.MATCH_PARENT,
            60,
            0f,
            -12f,
            0f,
            0f
            )
        )
    }

    /**
     * Rounds the whole row by 12dp with a 0.4-alpha shadow; clipToOutline also clips the widget
     * and button to these corners.
     */
    private object HolderOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            AndroidUtilities.dp(12f).let {
                outline.setRoundRect(0, 0, view.width, view.height, it.toFloat())
                outline.alpha = .4f
            }
        }
    }

    /**
     * Falls back to true when no widget is bound.
     */
    override fun isSwipeBackEnabled(x: Float, y: Float) = binding?.isSwipeBackEnabled(x, y) ?: true
}
