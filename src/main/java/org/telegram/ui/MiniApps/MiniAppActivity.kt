package org.telegram.ui.MiniApps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.MiniApp
import org.telegram.messenger.MiniAppNotifications
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.WebContext
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.ContextProgressView
import org.telegram.ui.Components.LayoutHelper

/**
 * The Mini App activity, hosting the entire Mini App and taking up
 * the entire screen.
 */
class MiniAppActivity(
    description: MiniApp.Description,
    private var target: MiniApp.Target?,
) : BaseFragment(), NotificationCenter.NotificationCenterDelegate {
    
    /**
     * Get a Mini App's description.
     * If the Mini App has been configured to some description, return that description
     * instead of the one given at creation.
     */
    private var description: MiniApp.Description = description
        get() {
            // Before createView there is no Mini App, so the description given at creation is
            // used. Once the Mini App exists and holds a non-null description, that description
            // replaces this one for all later reads.
            val description = field
            val newDescription = if (this::miniApp.isInitialized) miniApp.description else null

            // The check compares object identity, so an equal but separate description object
            // still replaces the stored one.
            if (newDescription != null && description !== newDescription) {
                // User has manually configured this Mini App, change the description
                // used to be that one.
                field = newDescription
            }
            
            return field
        }
        
    /**
     * The Mini App activity's resources provider.
     * This provides the base theme for the Mini App.
     */
    override fun getResourceProvider(): MiniAppTheme.ResourcesProvider {
        return miniAppResourcesProvider
    }
    
    /**
     * Attempt to update this activity with a new Mini App description.
     * The return value reflects if this activity can be updated to accomodate
     * the given description.
     */
    fun update(description: MiniApp.Description): Boolean {
        // Always false before createView has built the Mini App; afterwards the Mini App decides
        // whether the description can be applied.
        return if (this::miniApp.isInitialized) {
            miniApp.tryApplyData(description)
        } else {
            false
        }
    }

    override fun onFragmentCreate(): Boolean {
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.needSetDayNightTheme);
        dialogs.onCreate()
        return super.onFragmentCreate()
    }
    
    override fun onFragmentDestroy() {
        super.onFragmentDestroy()
        // Paired with the observer added in onFragmentCreate.
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.needSetDayNightTheme);
        
        // Remove the web view before the main Mini App object is destroyed
        AndroidUtilities.removeFromParent(webView);
        
        // Destroy the Mini App
        miniApp.destroy()
        
        dialogs.onDestroy()
    }
    
    override fun createView(context: Context): View {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back)
        actionBar.setAllowOverlayTitle(true)
        actionBar.setTitle(description.name)
        actionBar.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                // The fragment closes only when onBackPressed reports that the web view has no
                // history left.
                if (id == -1 && onBackPressed()) {
                    finishFragment()
                }
            }
        })
        
        run {
            val menu = actionBar.createMenu()
            val item = menu.addItemWithWidth(1, null, AndroidUtilities.dp(54f), null)
            progressView = ContextProgressView(context, 1)
            item.addView(progressView, LayoutHelper.createFrame(-1, -1))
            item.contentView.setVisibility(View.GONE)
            // The item only shows the progress indicator: its own content is hidden and it cannot
            // be tapped.
            item.isEnabled = false
        }
        
        // Set up the web view and Mini App object.
        // The description and render target are applied at the end,
        // once the theme background color has been set on the web view.
        webView = WebView(WebContext(context))
        miniApp = MiniApp(webView)
        MiniAppNotifications.configure(miniApp, dialogs)
        
        miniApp.methods += MiniApp.Methods.Navigation.Close {
            finishFragment()
        }
        
        // Hook up permissions and web client events; the loading indicator
        // fades out once the page finishes loading.
        miniApp.permissionHandler = dialogs
        // openUrl returns false for http, https and about URLs and true for everything it opened
        // or tried to open.
        miniApp.webClient.onLoad { url -> 
            MiniAppCommon.openUrl(this, url) 
        }
        miniApp.webClient.onTitleChange { title -> 
            actionBar.setTitle(title.ifEmpty { description.name }) 
        }
        
        // Captured by the listener so the fade runs only on the first finished page; later
        // navigations leave the hidden indicator alone.
        var pageFinished = false
        miniApp.webClient.onPageFinish { 
            if (!pageFinished) {
                pageFinished = true
                
                // Fade out the loading indicator, then hide it
                ValueAnimator.ofFloat(1f, 0f).apply {
                    duration = 150
                    addUpdateListener { anim ->
                        val alpha = anim.animatedValue as Float
                        progressView.alpha = alpha
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            progressView.visibility = View.INVISIBLE
                        }
                    })
                    start()
                }
            }
        }
        
        // Set up the gesture interceptor and the touch listener that
        // checks if a swipe gesture should be intercepted.
        gestures = MiniAppCommon.Gestures()
        webView.setOnTouchListener(gestures.createTouchListener(horizontal = true, vertical = true))
        gestures.configure(miniApp)
        // Every gesture starts out intercepted; the Mini App can release single gestures through
        // the Gesture.Set method registered just above.
        gestures.interceptAll()

        // Apply the theme to the web view, and start the Mini App
        // after all of the relevant listeners are in place.
        val bgColor = getThemedColor(MiniAppTheme.Key.WINDOW_BACKGROUND.value)
        webView.setBackgroundColor(bgColor)
        miniApp.updateTheme(miniAppResourcesProvider.createTheme())
        miniApp.start(description, target)
        
        // The initial target is only used once.
        target = null
        
        // Construct the fragment view from scratch
        fragmentView = FrameLayout(context).apply {
            // Uses the same color as the web view so no other color shows around it while the page
            // loads.
            setBackgroundColor(bgColor)
            addView(webView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT))
        }

        return fragmentView
    }

    override fun onTransitionAnimationEnd(isOpen: Boolean, backward: Boolean) {
        super.onTransitionAnimationEnd(isOpen, backward)
        dialogs.onTransitionEnd()
    }

    override fun onResume() {
        super.onResume()
        dialogs.onResume()
        if (this::webView.isInitialized) {
            webView.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::webView.isInitialized) {
            webView.onPause()
        }
    }
    
    override fun isSwipeBackEnabled(event: MotionEvent?): Boolean {
        // Swipe-back is allowed until the gesture state exists. After that, it is allowed only
        // while a left-to-right swipe (positive distance) is not intercepted.
        return !this::gestures.isInitialized || !gestures.shouldInterceptHorizontal(1f)
    }
    
    override fun onBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            // Returning false keeps the fragment open while the web view steps back through its
            // history.
            return false
        } else {
            return super.onBackPressed()
        }
    }
    
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        // Theme changes that arrive before createView are skipped, since createView applies the
        // current theme itself.
        if (id == NotificationCenter.needSetDayNightTheme && this::webView.isInitialized) {
            miniApp.updateTheme(miniAppResourcesProvider.createTheme())
        }
    }
    
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        val list = super.getThemeDescriptions()!!
        list.add(ThemeDescription(fragmentView, ThemeDescription.FLAG_BACKGROUND, null, null, null, null, MiniAppTheme.Key.WINDOW_BACKGROUND.value))
        list.add(ThemeDescription(webView, ThemeDescription.FLAG_BACKGROUND, null, null, null, null, MiniAppTheme.Key.WINDOW_BACKGROUND.value));
        list.add(ThemeDescription(actionBar, ThemeDescription.FLAG_BACKGROUND, null, null, null, null, Theme.key_actionBarDefault));
        list.add(ThemeDescription(actionBar, ThemeDescription.FLAG_AB_ITEMSCOLOR, null, null, null, null, Theme.key_actionBarDefaultIcon));
        list.add(ThemeDescription(actionBar, ThemeDescription.FLAG_AB_TITLECOLOR, null, null, null, null, Theme.key_actionBarDefaultTitle));
        list.add(ThemeDescription(actionBar, ThemeDescription.FLAG_AB_SELECTORCOLOR, null, null, null, null, Theme.key_actionBarDefaultSelector));
        list.add(ThemeDescription(progressView, 0, null, null, null, null, Theme.key_contextProgressInner2));
        list.add(ThemeDescription(progressView, 0, null, null, null, null, Theme.key_contextProgressOuter2));
        
        // Every description resolves colors through the Mini App provider instead of the default
        // theme.
        for (item in list) {
            item.resourcesProvider = resourceProvider
        }
        return list
    }

    /**
     * Builds on the base fragment's provider. The overridden getResourceProvider returns this
     * object, so calling it here would refer back to itself.
     */
    private val miniAppResourcesProvider = MiniAppTheme.ResourcesProvider(false) { super.getResourceProvider() }

    private lateinit var miniApp: MiniApp;
    private lateinit var webView: WebView
    private lateinit var gestures: MiniAppCommon.Gestures
    internal lateinit var progressView: ContextProgressView
    private val dialogs = MiniAppDialogs(this)
}
