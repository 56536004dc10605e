/*
 * Builds the root screen in createView. It sets up an action bar with two menu items that push the
 * Mini Apps screens, and a full-screen frame holding a bottom-corner container with the blob and
 * the round floating button. Colours are applied once at the end of createView, and again through
 * the theme descriptions' delegate whenever one of the four listed keys changes. The button and
 * the blob are kept in fields so that updateColors and getThemeDescriptions can reach them.
 */
package org.telegram.ui

import android.content.Context
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import java.util.ArrayList
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.FloatingAction
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView
import org.telegram.ui.MiniApps.MiniAppDevActivity
import org.telegram.ui.MiniApps.MiniAppHubActivity
import org.telegram.ui.Social.SocialActivity
import org.telegram.ui.Social.SocialBlobView

/**
 * The root screen: its floating button opens the Social screen, and two menu items open the Mini
 * Apps hub and the developer screen. The button sits in its own container together with the blob
 * that plays around it when a post's send ends.
 */
class DialogsActivity : BaseFragment() {

    /**
     * Null until createView has run; readable from outside but set only here.
     */
    var floatingButton: RLottieImageView? = null
        private set
    /**
     * Kept so that getThemeDescriptions can add the blob's own entries; null before createView.
     */
    private var floatingBlob: SocialBlobView? = null

    /**
     * This screen's button shows one action, whether the caller asks for the current one (false)
     * or the one it moves to next (true).
     */
    fun getFloatingAction(@Suppress("UNUSED_PARAMETER") next: Boolean): FloatingAction = FloatingAction.SOCIAL

    override fun createView(context: Context): View {
        // The base fragment's action bar must exist by the time createView runs, since !! throws
        // otherwise.
        val actionBar = actionBar!!
        actionBar.setTitle(LocaleController.getString(R.string.AppNameShort))
        actionBar.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                when (id) {
                    // Each tap on a menu item pushes a new screen instance.
                    MENU_HUB -> presentFragment(MiniAppHubActivity())
                    MENU_DEV -> presentFragment(MiniAppDevActivity())
                }
            }
        })
        val menu = actionBar.createMenu()
        menu.addItem(MENU_HUB, R.drawable.menu_mini_apps).contentDescription = LocaleController.getString(R.string.MiniAppHub)
        menu.addItem(MENU_DEV, R.drawable.menu_mini_app_dev).contentDescription = LocaleController.getString(R.string.MiniAppDev)

        val view = FrameLayout(context)
        fragmentView = view

        val button = RLottieImageView(context)
        button.scaleType = ImageView.ScaleType.CENTER
        // The oval outline, 56dp across like the button, gives the elevation shadow a round shape.
        button.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, dp(56f), dp(56f))
            }
        }
        button.elevation = dp(2f).toFloat()
        // Hands the button to the action for the current state, which on this screen is always
        // SOCIAL.
        getFloatingAction(false).setImageParent(button)
        // Each tap opens a new Social screen with a null argument.
        button.setOnClickListener { presentFragment(SocialActivity(null)) }
        floatingButton = button

        // The blob is drawn behind the button and shares its parent, which the blob's drawing
        // needs; the container is what the Social screen hides and bounces during its transition.
        val container = FrameLayout(context)
        val blob = SocialBlobView(context, currentAccount, button, resourceProvider)
        floatingBlob = blob
        // Added before the button so it draws underneath it; copyLayout is called only after the
        // button is in the container.
        container.addView(blob, FrameLayout.LayoutParams(0, 0))
        // Places the button on the trailing side: right in left-to-right layouts and left in
        // right-to-left ones.
        val horizontal = if (LocaleController.isRTL) Gravity.LEFT else Gravity.RIGHT
        // A 56dp button with 14dp margins on each side makes the wrapping container 84dp square.
        container.addView(button, LayoutHelper.createFrame(56, 56, Gravity.BOTTOM or horizontal, 14f, 14f, 14f, 14f))
        blob.copyLayout()
        // The container wraps its content and carries the corner gravity itself with no margins,
        // since the button's own margins supply the spacing.
        view.addView(container, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM or horizontal, 0f, 0f, 0f, 0f))

        // Runs once both the fragment view and the button exist, so every colour is set on the
        // first pass.
        updateColors()
        return view
    }

    private fun updateColors() {
        fragmentView?.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite))
        // Before createView both views are null, so a theme change then sets nothing.
        val button = floatingButton ?: return
        // MULTIPLY tints the icon's white pixels to the icon colour while keeping its transparent
        // pixels transparent.
        button.colorFilter = PorterDuffColorFilter(getThemedColor(Theme.key_chats_actionIcon), PorterDuff.Mode.MULTIPLY)
        // A circular drawable with normal and pressed colours, sized to the 56dp button.
        button.background = Theme.createSimpleSelectorCircleDrawable(
            dp(56f),
            getThemedColor(Theme.key_chats_actionBackground),
            getThemedColor(Theme.key_chats_actionPressedBackground)
        )
    }

    /**
     * Matches the navigation bar to the screen's background.
     */
    override fun getNavigationBarColor(): Int = getThemedColor(Theme.key_windowBackgroundWhite)

    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        val result = super.getThemeDescriptions()
        // One delegate shared by four entries, so a change to any of those keys reapplies every
        // colour.
        val delegate = ThemeDescription.ThemeDescriptionDelegate { updateColors() }
        for (key in intArrayOf(Theme.key_windowBackgroundWhite, Theme.key_chats_actionIcon, Theme.key_chats_actionBackground, Theme.key_chats_actionPressedBackground)) {
            // With a null view and no flags, these entries only trigger the delegate for their
            // key.
            result.add(ThemeDescription(null, 0, null, null, null, delegate, key))
        }
        result.add(ThemeDescription(actionBar, ThemeDescription.FLAG_BACKGROUND, null, null, null, null, Theme.key_actionBarDefault))
        result.add(ThemeDescription(actionBar, ThemeDescription.FLAG_AB_ITEMSCOLOR, null, null, null, null, Theme.key_actionBarDefaultIcon))
        result.add(ThemeDescription(actionBar, ThemeDescription.FLAG_AB_TITLECOLOR, null, null, null, null, Theme.key_actionBarDefaultTitle))
        result.add(ThemeDescription(actionBar, ThemeDescription.FLAG_AB_SELECTORCOLOR, null, null, null, null, Theme.key_actionBarDefaultSelector))
        // The blob appends its own entries to the same list.
        floatingBlob?.getThemeDescriptions(result)
        return result
    }

    companion object {
        /**
         * Ids for the action bar's menu items, matched in onItemClick.
         */
        private const val MENU_HUB = 1
        private const val MENU_DEV = 2
    }
}
