/*
 * Hosts a social web page for one user's profile as a MiniApp inside a WebView child of this
 * FrameLayout. setUser and updateUrlConfig go through create, which tears down any earlier page
 * with destroy before building a new one. Whether the WebView runs depends on both isPaused and
 * isActive, and isViewPaused remembers the last applied state so onPause or onResume is only
 * called on a change. The nested-scroll methods let a parent scroller share vertical movement with
 * the page. Theme changes reach the page through NotificationCenter only while the view is
 * attached.
 */
package org.telegram.ui.Social

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import org.telegram.messenger.MessagesController
import org.telegram.messenger.MiniApp
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.WebContext
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.MiniApps.MiniAppCommon
import org.telegram.ui.MiniApps.MiniAppTheme
import kotlin.math.max
import kotlin.math.min

class SocialProfile(context: Context, private val account: Int, provider: Theme.ResourcesProvider?) : FrameLayout(
    context
), NotificationCenter.NotificationCenterDelegate {
    /**
     * Used for the MiniApp theme, the WebView background and the theme descriptions, so all of
     * them resolve colors the same way.
     */
    private val resourcesProvider = MiniAppTheme.ResourcesProvider(false) { provider }
    private val gestures = MiniAppCommon.Gestures()

    private class NestedWebView(context: Context) :
        WebView(context) {
        // The largest scrollY the content allows, for example range 3000 and extent 1000 give
        // 2000; shorter content gives 0.
        val scrollRangeY: Int
            get() = max(
                0,
                computeVerticalScrollRange() - computeVerticalScrollExtent()
            )
    }

    private var user: TLRPC.UserFull? = null
    private var webView: NestedWebView? = null
    private var miniApp: MiniApp? = null
    private var isPaused = true
    private var isActive = false
    /**
     * Null means no state has been applied to the current WebView yet, so the next setViewPaused
     * call always issues onPause or onResume.
     */
    private var isViewPaused: Boolean? = null


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NotificationCenter.getGlobalInstance()
            .addObserver(this, NotificationCenter.needSetDayNightTheme)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.getGlobalInstance()
            .removeObserver(this, NotificationCenter.needSetDayNightTheme)
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.needSetDayNightTheme) {
            // Does nothing while no page exists.
            miniApp?.updateTheme(resourcesProvider.createTheme())
        }
    }

    private fun create(userId: Long) {
        // An empty URL is treated like a missing one, so the page is removed.
        val url: String? = MessagesController.getInstance(account).socialAppUrl?.takeIf { it.isNotEmpty() }
        // A user id of 0 stands for no user, because setUser maps a null user to 0.
        if (userId == 0L || url == null) {
            destroy()
            return
        }
        destroy() // the page of an earlier user or URL goes first
        val webView = NestedWebView(WebContext(context)).also { this.webView = it }
        val miniApp = MiniApp(webView).also { this.miniApp = it }
        addView(webView, -1, -1)
        // Resetting here forces setViewPaused to push the current pause state onto the new
        // WebView.
        isViewPaused = null
        setViewPaused()
        // Links opened from the page go to the external browser
        miniApp.webClient.onLoad { url ->
            Browser.openUrl(context, Uri.parse(url), false, true)
            // Returning true marks the load as handled here.
            true
        }
        miniApp.methods += SocialActivity.Methods
        webView.setOnTouchListener(gestures.createTouchListener(true, true))
        gestures.configure(miniApp)
        webView.setBackgroundColor(Theme.getColor(MiniAppTheme.Key.WINDOW_BACKGROUND.value, resourcesProvider))
        miniApp.updateTheme(resourcesProvider.createTheme())
        // The configured URL is split into its base URL and its parameters, which the description
        // takes separately.
        val params = MiniApp.RawUrl(url).resolve(null).splitParams()
        miniApp.start(
            MiniApp.Description("social", "Social", params.url, params.params).withReference(
                MiniApp.Reference(
                    SocialPage.Data.UserPosts(userId).toUrl()
                )
            ),
            null
        )
    }

    /**
     * Calling it again does nothing more, since both fields are already null.
     */
    fun destroy() {
        webView?.also { removeView(it) }
        webView = null
        miniApp?.destroy()
        miniApp = null
    }

    // The web view only runs while the profile is both resumed and active
    private fun setViewPaused(
        paused: Boolean = this.isPaused,
        active: Boolean = this.isActive,
    ) {
        // For example, resumed (paused false) and active true gives false; if isViewPaused was
        // true, onResume is called.
        webView?.also { wv ->
            (paused || !active).takeIf { it != isViewPaused }?.also { it ->
                isViewPaused = it
                if (it) {
                    wv.onPause()
                } else {
                    wv.onResume()
                }
            }
        }
    }

    fun setPaused(paused: Boolean) {
        if (isPaused != paused) {
            isPaused = paused
            // The new value is passed explicitly, and active falls back to the stored field.
            setViewPaused(paused)
        }
    }

    fun isActive(): Boolean = isActive

    fun setActive(active: Boolean) {
        if (isActive != active) {
            isActive = active
            setViewPaused(active = active)
        }
    }

    fun getUser(): TLRPC.UserFull? = user

    fun setUser(user: TLRPC.UserFull?) {
        // Only ids are compared, so a fresh UserFull for the same user keeps the page, while
        // switching to null rebuilds through create and ends in destroy.
        val userId = this.user?.id ?: 0L
        val newUserId = user?.id ?: 0L
        this.user = user
        if (userId != newUserId) {
            create(newUserId)
        }
    }

    fun updateUrlConfig() {
        // Rebuilds the page for the current user, for example after the URL setting changes; with
        // no user it does nothing.
        this.user?.also { create(it.id) }
    }

    // Consumes upward scroll while the web view is not yet at its top
    fun nestedPreScroll(dy: Int, consumed: IntArray): Boolean {
        val webView = webView ?: return false
        // While the gestures want horizontal input, all vertical movement is consumed so the
        // parent does not scroll.
        return if (!isSwipeEnabled(1f)) {
            consumed[1] = dy
            true
        } else if (dy >= 0) {
            false
        } else {
            val currentScrollY = webView.scrollY
            if (webView.scrollY <= 0) {
                false
            } else {
                // For example, scrollY 50 and dy -80 consumes -50, only up to the page's top.
                consumed[1] = if (currentScrollY + dy >= 0) {
                    dy
                } else {
                    -currentScrollY
                }
                true
            }
        }
    }

    fun nestedScrollBy(dy: Int) {
        val webView: NestedWebView? = this.webView
        if (webView != null) {
            val oldScrollY = webView.scrollY
            // For example, scrollY 100, dy 500 and range 400 clamp to 400, so the page scrolls by
            // 300.
            val newScrollY = max(0, min(oldScrollY + dy, webView.scrollRangeY))
            webView.scrollBy(0, newScrollY - oldScrollY)
        }
    }

    fun isSwipeEnabled(velocityX: Float): Boolean {
        return !gestures.shouldInterceptHorizontal(velocityX)
    }

    /**
     * False means back was handled by going back in the page history; true leaves it to the
     * caller.
     */
    fun onBackPressed(): Boolean {
        val webView: WebView? = this.webView
        if (webView == null) {
            return true
        } else if (webView.canGoBack()) {
            webView.goBack()
            return false
        } else {
            return true
        }
    }

    fun addDescriptions(descriptions: MutableList<ThemeDescription>) {
        // Recording the start index limits the resourcesProvider assignment to the entries added
        // here; with no WebView the range is empty.
        val start = descriptions.size
        webView?.also {
            descriptions.add(
                ThemeDescription(
                    it,
                    ThemeDescription.FLAG_BACKGROUND,
                    null,
                    null,
                    null,
                    null,
                    MiniAppTheme.Key.WINDOW_BACKGROUND.value
                )
            )
        }
        descriptions.subList(start, descriptions.size).forEach { description ->
            description.resourcesProvider = resourcesProvider
        }
    }
}
