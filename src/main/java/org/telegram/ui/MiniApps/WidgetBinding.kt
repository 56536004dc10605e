/*
 * Hosts one widget's mini app in a WebView and reloads it when the widget's target changes.
 * Setting widget resizes the view to the item height and, if the target URL differs, loads a blank
 * page first. When that page finishes, processInitialized restarts gestures and starts the mini
 * app, unless the target is the blank page itself. Links go to openUrl and new windows go to
 * openMiniApp. Cache keeps one binding per id and destroys the bindings whose ids are not
 * retained.
 */
package org.telegram.ui.MiniApps

import android.content.Context
import android.view.View
import android.webkit.WebView
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.MiniApp
import org.telegram.messenger.MiniAppLoader
import org.telegram.messenger.WebContext

class WidgetBinding(
    context: Context,
    private val openMiniApp: (MiniApp.Description, MiniApp.Target?) -> Unit,
    private val openUrl: (String) -> Boolean,
) {

    private var widgetPrivate: Widget? = null
    private val webView = WebView(WebContext(context.applicationContext))
    private val miniApp: MiniApp
    private val gestures = MiniAppCommon.Gestures()

    init {
        miniApp = MiniApp(webView)
        webView.settings.setSupportMultipleWindows(true)
        with(miniApp.webClient) {
            onLoad { openUrl(it) }
            onPageFinish {
                // Only the blank page's finish triggers startup, so the mini app's own pages
                // finishing do not restart it.
                if (it == INIT_URL) processInitialized()
            }
            // A window the page opens becomes a full mini app launch for the current widget, and
            // returning true marks it as handled.
            onOpenWindow {
                openMiniApp.invoke(widget.description, MiniApp.Target(it))
                true
            }
        }
        webView.setOnTouchListener(gestures.createTouchListener(true, false))
        gestures.configure(miniApp)
    }

    val view: View
        get() = webView

    private fun processInitialized() {
        gestures.restart()
        if (widget.description.targetUrl != INIT_URL_RESOLVED) {
            // All gestures are intercepted before the mini app starts.
            gestures.interceptAll()
            miniApp.start(widget.description, null)
        }
    }

    /**
     * Reading this before the first assignment throws. The first assignment compares against the
     * blank page, so a widget that targets it never triggers a load.
     */
    var widget: Widget
        get() = widgetPrivate!!
        set(value) {
            val prevUrl = widgetPrivate?.description?.targetUrl ?: INIT_URL_RESOLVED
            widgetPrivate = value

            val newHeight = AndroidUtilities.dp(value.item.height)
            if (webView.layoutParams.height != newHeight) {
                webView.layoutParams.height = newHeight
                webView.requestLayout()
            }

            // The blank page is loaded first; the target is started once it finishes
            if (value.description.targetUrl != prevUrl) {
                webView.stopLoading()
                // When the blank page is already shown, no new load will finish to trigger
                // startup, so startup runs directly.
                if (webView.url == INIT_URL) processInitialized() else {
                    gestures.stop()
                    webView.loadUrl(INIT_URL)
                }
            }
        }

    fun updateColors(color: Int, theme: MiniApp.Theme) {
        webView.setBackgroundColor(color)
        miniApp.updateTheme(theme)
    }

    fun onActionClick() {
        widget.item.action?.let { openMiniApp.invoke(widget.description.withReference(it.reference), null) }
    }

    fun isSwipeBackEnabled(x: Float, y: Float): Boolean {
        // Swipe-back is allowed when horizontal gestures are not intercepted or when the touch
        // lies outside the WebView bounds.
        return !gestures.shouldInterceptHorizontal(1F) ||
                x < 0 || x >= webView.width || y < 0 || y > webView.height
    }

    fun destroy() {
        AndroidUtilities.removeFromParent(webView)
        miniApp.destroy()
    }

    class Widget(val description: MiniApp.Description, val item: MiniAppLoader.Item.Widget) : Comparable<Widget> {

        /**
         * Priority 0 marks a pinned widget. Widgets sort by priority, then by id.
         */
        val isPinned
            get() = item.priority == 0

        override fun compareTo(other: Widget): Int {
            return COMPARATOR.compare(this, other)
        }

        companion object {
            private val COMPARATOR = compareBy<Widget>({ it.item.priority }, { it.description.id })
        }
    }

    class Cache(private val createBinding: () -> WidgetBinding?) {

        private val cache = HashMap<String, WidgetBinding>()

        fun obtain(id: String): WidgetBinding? {
            val current = cache[id]
            return if (current == null) {
                // A null from the factory is returned but not cached, so the next obtain for that
                // id tries again.
                val binding = createBinding()
                if (binding == null) null else {
                    cache[id] = binding
                    binding
                }
            } else current
        }

        fun retainAll(ids: Collection<String>) {
            val itr = cache.iterator()
            while (itr.hasNext()) {
                val (k, v) = itr.next()
                if (k !in ids) {
                    // Removing through the iterator avoids changing the map while iterating. The
                    // binding is destroyed after it leaves the cache.
                    itr.remove()
                    v.destroy()
                }
            }
        }

        fun clear() {
            for (binding in cache.values) {
                binding.destroy()
            }
            cache.clear()
        }
    }

    companion object {
        private const val INIT_URL = "about:blank"
        private val INIT_URL_RESOLVED = MiniApp.RawUrl(INIT_URL).resolve(null)
    }
}
