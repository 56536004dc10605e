/*
 * Items are ActionBarMenuItem views laid out in a row. Each is built with the bar's current
 * colours and wired to report its id through the bar's onItemClick. updateItems reapplies the
 * bar's colours to every item after they change.
 */
package org.telegram.ui.ActionBar

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import org.telegram.messenger.AndroidUtilities

/** The row of items at the end of an [ActionBar]; a tap reports the item's id to the bar. */
class ActionBarMenu internal constructor(context: Context, private val parentActionBar: ActionBar) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
    }

    /**
     * Items are 48dp wide unless a width is given.
     */
    fun addItem(id: Int, icon: Int): ActionBarMenuItem = addItemWithWidth(id, icon, AndroidUtilities.dp(48f))

    fun addItemWithWidth(id: Int, icon: Int, width: Int): ActionBarMenuItem =
        addItemWithWidth(id, if (icon != 0) ContextCompat.getDrawable(context, icon) else null, width, null)

    fun addItemWithWidth(id: Int, drawable: Drawable?, width: Int, contentDescription: CharSequence?): ActionBarMenuItem {
        val item = ActionBarMenuItem(context, parentActionBar.itemsBackgroundColor, parentActionBar.itemsColor)
        item.iconView.setImageDrawable(drawable)
        item.contentDescription = contentDescription
        // The id is captured here, and the bar forwards it to its listener, if one is set.
        item.setOnClickListener { parentActionBar.onItemClick(id) }
        addView(item, LayoutParams(width, LayoutParams.MATCH_PARENT))
        return item
    }

    internal fun updateItems() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? ActionBarMenuItem)?.setColors(parentActionBar.itemsBackgroundColor, parentActionBar.itemsColor)
        }
    }
}
