/*
 * The back button is created once, on the first setBackButtonImage, and the menu once, by
 * createMenu. Both sit as children beside the title view, whose start and end margins are adjusted
 * so the title fits between them. The title's text and its click handling are rebuilt together in
 * updateTitle whenever the title, the overlay or the permission for the overlay changes. Item
 * colours are kept on the bar, pushed to the back button and the menu when they change, and read
 * by the menu when it builds new items.
 */
package org.telegram.ui.ActionBar

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController

/**
 * A screen's top bar: a back button, a title (or an overlay text over it) and a menu of items.
 * Taps on the back button reach the click callback as id -1, menu items by their ids.
 */
class ActionBar(
    context: Context,
    private val resourcesProvider: Theme.ResourcesProvider?,
) : FrameLayout(context) {

    /**
     * Its default onItemClick does nothing, so a subclass overrides only the ids it handles.
     */
    open class ActionBarMenuOnItemClick {
        open fun onItemClick(id: Int) {}
    }

    private var itemClick: ActionBarMenuOnItemClick? = null
    private var backButton: ImageView? = null
    private var menu: ActionBarMenu? = null
    private val titleView = TextView(context)
    private var title: CharSequence? = null
    private var overlayTitle: CharSequence? = null
    private var overlayAction: Runnable? = null
    private var allowOverlayTitle = false
    private var addToContainer = true
    private var occupyStatusBar = true

    /**
     * Internal read access lets ActionBarMenu colour its new items, while only the setters below
     * can change the value.
     */
    internal var itemsColor = Theme.getColor(Theme.key_actionBarDefaultIcon, resourcesProvider)
        private set
    internal var itemsBackgroundColor = Theme.getColor(Theme.key_actionBarDefaultSelector, resourcesProvider)
        private set

    init {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        titleView.typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
        titleView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider))
        titleView.isSingleLine = true
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // 20dp of start margin with no back button; setBackButtonImage raises it to 72dp.
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START).apply {
            marginStart = AndroidUtilities.dp(20f)
        })
    }

    fun setActionBarMenuOnItemClick(listener: ActionBarMenuOnItemClick?) {
        itemClick = listener
    }

    internal fun onItemClick(id: Int) {
        itemClick?.onItemClick(id)
    }

    fun setBackButtonImage(resource: Int) {
        // The button is built only on the first call; later calls only swap the image.
        val button = backButton ?: ImageView(context).also { button ->
            button.scaleType = ImageView.ScaleType.CENTER
            button.background = Theme.createSelectorDrawable(itemsBackgroundColor)
            button.colorFilter = PorterDuffColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY)
            // -1 is the id that reaches the click callback for the back button.
            button.setOnClickListener { onItemClick(-1) }
            addView(button, LayoutParams(AndroidUtilities.dp(54f), LayoutParams.MATCH_PARENT, Gravity.START))
            (titleView.layoutParams as LayoutParams).marginStart = AndroidUtilities.dp(72f)
            backButton = button
        }
        button.setImageResource(resource)
    }

    fun setTitle(value: CharSequence?) {
        title = value
        updateTitle()
    }

    fun setAllowOverlayTitle(value: Boolean) {
        allowOverlayTitle = value
        updateTitle()
    }

    /**
     * Shows the text of [titleId] over the title while [title] (the text's key) is not null, if
     * overlay titles are allowed; a tap on it runs [action].
     */
    fun setTitleOverlayTextCustom(title: String?, titleId: Int, action: Runnable?) {
        // Only whether title is null matters; the text shown always comes from titleId.
        overlayTitle = if (title != null) LocaleController.getString(titleId) else null
        overlayAction = action
        updateTitle()
    }

    private fun updateTitle() {
        // A stored overlay is ignored while overlays are not allowed, and the plain title shows
        // instead.
        val overlay = overlayTitle.takeIf { allowOverlayTitle }
        titleView.text = overlay ?: title
        // The action is wired only while the overlay text is actually showing.
        val action = overlayAction.takeIf { overlay != null }
        if (action != null) {
            titleView.setOnClickListener { action.run() }
        } else {
            titleView.setOnClickListener(null)
            // Clearing the listener does not reset clickable on an Android View, so this line
            // stops the title from taking taps.
            titleView.isClickable = false
        }
    }

    /**
     * Idempotent: later calls return the same menu without adding it again.
     */
    fun createMenu(): ActionBarMenu = menu ?: ActionBarMenu(context, this).also {
        menu = it
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
    }

    /** Whether the screen stack places this bar above the screen's view. */
    fun setAddToContainer(value: Boolean) {
        addToContainer = value
    }

    fun shouldAddToContainer(): Boolean = addToContainer

    /** Whether the bar reaches under the status bar, adding its height on top. */
    fun setOccupyStatusBar(value: Boolean) {
        occupyStatusBar = value
        // onMeasure reads this flag, so a new layout pass is needed.
        requestLayout()
    }

    fun setTitleColor(color: Int) {
        titleView.setTextColor(color)
    }

    /** Tints the back button and the menu icons. */
    fun setItemsColor(color: Int) {
        itemsColor = color
        backButton?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        // The menu re-reads itemsColor from the bar, so the field must be updated first.
        menu?.updateItems()
    }

    fun setItemsBackgroundColor(color: Int) {
        itemsBackgroundColor = color
        backButton?.background = Theme.createSelectorDrawable(color)
        menu?.updateItems()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val statusBar = if (occupyStatusBar) AndroidUtilities.statusBarHeight else 0
        // Padding is set only when it changes, which avoids asking for another layout on every
        // measure.
        if (paddingTop != statusBar) {
            setPadding(0, statusBar, 0, 0)
        }
        // The height is always exact: 56dp plus the status bar when it is occupied. For example,
        // 168 px plus a 72 px status bar gives 240 px at 3x density.
        val height = MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(56f) + statusBar, MeasureSpec.EXACTLY)
        // The title ends where the menu starts.
        val end = menu?.let { measureChild(it, widthMeasureSpec, height); it.measuredWidth } ?: 0
        (titleView.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = end
        // The margin is set before super.onMeasure, so the title is measured narrower than the
        // space left after the menu.
        super.onMeasure(widthMeasureSpec, height)
    }
}
