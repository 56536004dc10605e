/*
 * Runs the whole app in one activity that hosts an ActionBarLayout screen stack. onCreate picks
 * the light or dark style from the system night mode before the window is built, puts
 * DialogsActivity at the root, and passes the launch intent to handleIntent; onNewIntent sends
 * later intents the same way. A VIEW URI with the app scheme and the Mini App authority opens a
 * Social screen or a Mini App screen. The Mini App may first need a lookup whose Runnable is held
 * in pendingLoad until it answers. Lifecycle, back, permission and configuration callbacks go on
 * to the layout, and an observer keeps the system bar colours current.
 */
package org.telegram.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.AppInfo
import org.telegram.messenger.MiniApp
import org.telegram.messenger.MiniAppLoader
import org.telegram.messenger.MiniAppNotifications
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.ActionBarLayout
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.MiniApps.MiniAppActivity
import org.telegram.ui.MiniApps.MiniAppDevActivity
import org.telegram.ui.Social.SocialActivity

/**
 * The app's only activity: it hosts the screen stack, with [DialogsActivity] at its root, opens
 * Mini App references from VIEW intents, and follows the system's night mode.
 */
class LaunchActivity : Activity() {
    private lateinit var layout: ActionBarLayout
    /**
     * Runnable returned by an unresolved Mini App lookup. It is non-null only while that lookup
     * has not called back, and it is run and dropped before the next reference is handled and in
     * onDestroy.
     */
    private var pendingLoad: Runnable? = null

    private val observer = NotificationCenter.NotificationCenterDelegate { id, _, _ ->
        if (id == NotificationCenter.needCheckSystemBarColors) {
            layout.checkSystemBarColors()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night flag and the style must be set before super.onCreate, because the window and
        // its decor are built from the style that is current at that point.
        Theme.setDark(isNight(resources.configuration))
        setTheme(if (Theme.isCurrentThemeDark()) R.style.Theme_TMessages_Dark else R.style.Theme_TMessages)
        super.onCreate(savedInstanceState)
        // The screens draw under the status bar; their action bars make room for it.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // With the layout flags above, the transparent status bar lets each screen's own
        // background show behind it.
        window.statusBarColor = Color.TRANSPARENT
        layout = ActionBarLayout(this)
        setContentView(layout)
        // Registered only after layout is assigned, because the observer calls into the lateinit
        // layout as soon as the notification is posted.
        NotificationCenter.getGlobalInstance().addObserver(observer, NotificationCenter.needCheckSystemBarColors)
        layout.presentFragment(DialogsActivity())
        // Handled after the root is presented, so a Mini App or Social screen opened by the launch
        // intent is pushed above DialogsActivity.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes a later getIntent return this one and not the intent
        // the activity was first created with.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * A Mini App reference stops the app's notification sound, finds the app by its id (a
     * developer URL first, else the hub's list) and shows it with the reference applied: in the
     * Mini App screen on top if that takes it, else in a new one. The Social description's id
     * opens the Social screen with the reference.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // Any other scheme or authority is ignored, so ordinary links never reach the Mini App
        // lookup.
        if (uri.scheme != AppInfo.urlScheme || uri.authority != MiniApp.Reference.AUTHORITY) return
        val id = MiniApp.Reference.getId(uri) ?: return
        MiniAppNotifications.onMiniAppIntent(id)
        val reference = MiniApp.Reference.getReference(uri)
        // Any earlier lookup's Runnable is run first, so at most one unresolved lookup is held at
        // a time.
        pendingLoad?.run()
        pendingLoad = null
        if (id == "social") {
            layout.presentFragment(SocialActivity(reference))
            return
        }
        val description = MiniAppDevActivity.findDescription(id)
        if (description != null) {
            openMiniApp(description.withReference(reference))
            return
        }
        // The callback clears pendingLoad before opening anything. A null item, meaning nothing
        // was found, opens no screen.
        pendingLoad = MiniAppLoader.getInstance(UserConfig.selectedAccount).loadUnresolved(id) { item ->
            pendingLoad = null
            item?.let { openMiniApp(it.description.withReference(reference)) }
        }
    }

    private fun openMiniApp(description: MiniApp.Description) {
        val top = layout.lastFragment
        // Only the top screen is offered the update. A MiniAppActivity further down the stack is
        // never reused, and a false result pushes a new screen.
        if (top is MiniAppActivity && top.update(description)) return
        layout.presentFragment(MiniAppActivity(description, null))
    }

    override fun onResume() {
        super.onResume()
        // AndroidUtilities.isInMultiwindow is a shared static flag. It is refreshed on every
        // resume as well as in onMultiWindowModeChanged.
        AndroidUtilities.isInMultiwindow = isInMultiWindowMode
        layout.onResume()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        AndroidUtilities.isInMultiwindow = isInMultiWindowMode
    }

    override fun onPause() {
        super.onPause()
        layout.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The layout handles back first, for example by closing its top screen. Only when it
        // returns false does the default behaviour finish the activity.
        if (!layout.onBackPressed()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Observers hear about the result before the layout passes it to its screens.
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.onRequestPermissionResultReceived, requestCode, permissions, grantResults)
        layout.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** A switch of night mode recolours every screen in the stack, then tells the observers. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change that leaves the night mode as it was, such as a rotation, ends
        // here without recolouring anything.
        if (!Theme.setDark(isNight(newConfig))) return
        for (fragment in layout.fragmentStack) {
            for (description in fragment.themeDescriptions) {
                // Every screen in the stack is recoloured, not only the visible one, so screens
                // below the top match the new theme when they are popped back into view.
                description.setColor(description.getSetColor(), false, false)
            }
        }
        layout.checkSystemBarColors()
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needSetDayNightTheme)
    }

    override fun onDestroy() {
        NotificationCenter.getGlobalInstance().removeObserver(observer, NotificationCenter.needCheckSystemBarColors)
        pendingLoad?.run()
        pendingLoad = null
        layout.removeAllFragments()
        super.onDestroy()
    }

    /**
     * Infix and binds tighter than ==, so the night bits are masked out before the comparison.
     * Both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED count as day.
     */
    private fun isNight(configuration: Configuration) =
        configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
