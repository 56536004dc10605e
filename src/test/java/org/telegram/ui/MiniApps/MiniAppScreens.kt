/*
 * Helpers shared by the Mini App tests. They start LaunchActivity, read and push onto its
 * ActionBarLayout stack, let the main looper run, find views by type, and read what a WebView
 * loaded or evaluated. LoaderWebViews is a WebView shadow that records every view given the
 * "tkaMiniAppLoader" interface. of finds the loader for a script URL, and playInit answers it as
 * the loader page would. launch clears that record, so each test sees only its own loaders.
 */
package org.telegram.ui.MiniApps

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.json.JSONArray
import org.robolectric.Robolectric
import org.telegram.idleUntil
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.telegram.ui.ActionBar.ActionBarLayout
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.LaunchActivity

/** Starts the app: LaunchActivity hosts the screen stack. */
fun launch(): ActivityController<LaunchActivity> {
    // all is a static list, so without this, loaders from an earlier test would still be found.
    LoaderWebViews.all.clear()
    return Robolectric.buildActivity(LaunchActivity::class.java).setup().also { settle() }
}

/**
 * The content view's first child is the stack of screens.
 */
val ActivityController<LaunchActivity>.stack: ActionBarLayout
    get() = get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ActionBarLayout

/** Lets transitions and posted work run. */
fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Opens a screen from the top one, as its buttons do. */
fun <T : BaseFragment> ActivityController<LaunchActivity>.open(fragment: T): T {
    // Opens from the top screen, so the new screen stacks above whatever is shown.
    stack.lastFragment!!.presentFragment(fragment)
    settle()
    return fragment
}

/** The Mini App screen's web view (its only child). */
val BaseFragment.webView: WebView get() = (fragmentView as ViewGroup).getChildAt(0) as WebView

inline fun <reified T : View> View.all(): List<T> = all(T::class.java)

/**
 * Searches depth-first, the view itself before its children, so indexes follow layout order.
 */
fun <T : View> View.all(type: Class<T>): List<T> =
    listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

/** The parameters in the fragment of the URL the view loaded last. */
fun WebView.params(): Uri = Uri.parse("?" + Uri.parse(shadowOf(this).lastLoadedUrl).encodedFragment)

/** The calls in the script the app evaluated last in the page (tkaMiniApp.handleMessage(...)). */
fun String.calls(): JSONArray = substringAfter("(").substringBeforeLast(")").let {
    // The argument is either one call or a batch array. A single call is wrapped so both read
    // alike, e.g. handleMessage({"id":1}) gives [{"id":1}].
    if (it.startsWith("[")) JSONArray(it) else JSONArray("[$it]")
}

/** Records the hidden web views that run the widgets' init scripts. */
@Implements(WebView::class)
class LoaderWebViews : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun addJavascriptInterface(obj: Any?, name: String?) {
        super.addJavascriptInterface(obj, name)
        // Guarded by the same lock as the lookups in of.
        if (name == "tkaMiniAppLoader") synchronized(all) { all += view }
    }

    companion object {
        val all = mutableListOf<WebView>()

        /** The loader of the script at [url], once the app has made it. */
        fun of(url: String): WebView {
            // The newest loader for the URL wins.
            val find = { synchronized(all) { all.lastOrNull { shadowOf(it).lastLoadDataWithBaseURL?.baseUrl == url } } }
            idleUntil { find() != null }
            return find()!!
        }
    }
}

/** Plays an init script: reports its result as the loader page's script does. */
fun WebView.playInit(result: String?, error: String? = null) {
    val loader = shadowOf(this).getJavascriptInterface("tkaMiniAppLoader")
    // The page's script reports through onInitialized(result, error); reflection reaches it
    // whatever its visibility.
    loader.javaClass.getDeclaredMethod("onInitialized", String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(loader, result, error)
}
