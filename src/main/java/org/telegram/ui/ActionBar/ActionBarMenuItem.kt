/*
 * Builds one action bar button as a FrameLayout with a full-size icon over a ripple selector
 * background. The constructor applies the first colours through setColors, and any later call to
 * setColors recolours both parts together.
 */
package org.telegram.ui.ActionBar

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/** One item of an [ActionBarMenu]: an icon over a selector; other views may be added over it. */
class ActionBarMenuItem internal constructor(context: Context, backgroundColor: Int, iconColor: Int) : FrameLayout(context) {

    internal val iconView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER }

    /** The item's own content, the icon. */
    val contentView: View
        get() = iconView

    init {
        addView(iconView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setColors(backgroundColor, iconColor)
    }

    internal fun setColors(backgroundColor: Int, iconColor: Int) {
        background = Theme.createSelectorDrawable(backgroundColor)
        // MULTIPLY turns a white icon pixel into the given colour and keeps transparent pixels
        // transparent.
        iconView.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY)
    }
}
