/*
 * Robolectric tests of the Mini App hub. The hub fetches a JSON list of apps from a hub URL, runs
 * each app's init script in a hidden loader view, and then lists a header, widgets and launchers.
 * The local server answers /hub/apps.json with whatever apps holds, so a test can change the list
 * between loads. openHub saves the hub URL and opens the screen; play reports each init script's
 * widget through LoaderWebViews and waits until the list fills. The tests check ordering, layout,
 * greetings by local hour, init-script timeouts, pull to refresh, launcher taps and widget
 * actions.
 */
package org.telegram.ui.MiniApps

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.telegram.LocalServer
import org.telegram.idleUntil
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.MiniAppLoader
import org.telegram.messenger.R
import org.telegram.ui.Components.PullLayout
import org.telegram.ui.Components.RecyclerListView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoaderWebViews::class], qualifiers = "w400dp-h3000dp")
class MiniAppHubActivityTest {
    private val server = LocalServer()
    private var apps = ""
    private val app = launch()
    private lateinit var hub: MiniAppHubActivity

    init {
        // The body is built per request, so a change to apps shows on the next load.
        server.serve("/hub/apps.json", "application/json") { apps.toByteArray() }
    }

    @After
    fun close() = server.close()

    /**
     * app_url and the init script are relative to the list. extra is appended raw, so it must
     * begin with a comma.
     */
    private fun app(id: String, extra: String = "") =
        """{"bundle_id":"$id","name":"App $id","app_url":"$id/index.html#mode=x","app_init_script_url":"$id/init.js"$extra}"""

    private fun openHub(hubUrl: String = server.url("/hub/apps.json")) {
        // commit writes synchronously, so the hub reads the new URL when it opens.
        ApplicationLoader.applicationContext.getSharedPreferences("mainconfig0", Context.MODE_PRIVATE)
            .edit().putString("miniAppHubUrl", hubUrl).commit()
        hub = app.open(MiniAppHubActivity())
    }

    private fun play(vararg widgets: Pair<String, String?>) {
        // A null widget reports a null result, so that app shows only as a launcher.
        for ((id, widget) in widgets) LoaderWebViews.of(server.url("/hub/$id/init.js")).playInit(widget?.let { """{"widget":$it}""" })
        idleUntil { adapter.itemCount > 0 }
        settle()
    }

    private val list get() = hub.fragmentView!!.all<RecyclerListView>().single()
    private val adapter get() = list.adapter as ListAdapter
    private fun types() = (0 until adapter.itemCount).map { adapter.getItemViewType(it) }
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listsAppsOfHubJsonWithWidgetsFromInitScripts() {
        // The hub's address redirects; app URLs resolve against where the list really is.
        val redirect = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.responseHeaders.add("Location", server.url("/hub/apps.json")); it.sendResponseHeaders(302, -1); it.close() }
            start()
        }
        // f has no init script but still gets a launcher; the entry without a bundle_id gets
        // nothing.
        apps = """{"apps":[${app("a", ""","name_align":"center","background_color":"#80FF8800","icons":[{"src":"${server.url("/i64.png")}","size":64},{"src":"${server.url("/i128.png")}","width":128,"height":128}]""")},
            ${app("b")},${app("c")},${app("d")},${app("e")},{"bundle_id":"f","name":"App f","app_url":"f/"},{"name":"No id","app_url":"g/"}]}"""
        try {
            openHub("http://127.0.0.1:${redirect.address.port}/apps.json")
            // Priority 0 (b) is pinned into the header. c, a and d follow with priorities 1 to 3,
            // and e at 4 misses the three widget slots.
            play(
                "a" to """{"height":120,"priority":2}""", "b" to """{"height":100,"priority":0,"greeting_message":"Pinned"}""",
                "c" to """{"height":90,"priority":1}""", "d" to """{"height":70,"priority":3}""", "e" to """{"height":60,"priority":4}""",
            )
        } finally {
            redirect.stop(0)
        }
        // A header holding the pinned widget, the next three widgets by priority, then every launcher.
        assertEquals(listOf(0, 1, 1, 1, 2, 2, 2, 2, 2, 2), types())
        // The heights follow that order: b 100, c 90, a 120 and d 70, each in dp.
        assertEquals(listOf(100, 90, 120, 70).map { dp(it.toFloat()) }, list.all<WebView>().map { it.layoutParams.height })
        assertEquals("Pinned", row(0).all<TextView>()[1].text.toString())
        val a = adapter.getLauncher(4)!!
        // The list was fetched from the redirected location, so "a/index.html#mode=x" becomes
        // /hub/a/index.html, with mode=x as its init parameter.
        assertEquals(listOf("a", "App a", server.url("/hub/a/index.html"), mapOf("mode" to "x")), a.description.run { listOf(id, name, baseUrl.value, initParams) })
        // The #80FF8800 background loses its alpha and becomes 0xFF8800.
        assertEquals(listOf(MiniAppLoader.Item.Align.CENTER, 0xFF8800, null), a.item.run { listOf(align, background, images) })
        // For a 100 by 100 slot, the 128 px icon is picked over the 64 px one.
        assertEquals(server.url("/i128.png"), a.item.icons!!.select(100, 100).url)
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), (4..9).map { adapter.getLauncher(it)!!.description.id })
        // The first two launchers are large, two to a row; the rest three to a row.
        assertEquals(listOf(listOf(4, 5), listOf(6, 7, 8), listOf(9)), (4..9).groupBy { row(it).top }.values.toList())

        // Each pair is an hour and the greeting the header must show at that local hour.
        val greetings = listOf(4 to R.string.MiniAppGoodNight, 5 to R.string.MiniAppGoodMorning, 12 to R.string.MiniAppGoodAfternoon,
            17 to R.string.MiniAppGoodEvening, 21 to R.string.MiniAppGoodNight)
        val zone = TimeZone.getDefault()
        try {
            for ((hour, greeting) in greetings) {
                val utcHour = ZonedDateTime.now(ZoneOffset.UTC).hour
                // Picks the zone whose local hour is the wanted one. With UTC at 10 and a wanted
                // hour of 4, (4 - 10 + 36) % 24 - 12 = -6, so UTC-6 shows 4. The formula keeps
                // offsets between -12 and +11.
                TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - utcHour + 36) % 24 - 12)))
                adapter.updateColors()
                settle()
                assertEquals("$hour", hub.context.getString(greeting), row(0).all<TextView>()[0].text.toString())
            }
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun initScriptsHaveTenSecondsAndThreeOnceLoaded() {
        apps = """{"apps":[${app("x")},${app("y")},${app("z")}]}"""
        openHub()
        val (x, y) = listOf("x", "y").map { LoaderWebViews.of(server.url("/hub/$it/init.js")) }
        // z reports at once, y only finishes loading, and x never loads.
        LoaderWebViews.of(server.url("/hub/z/init.js")).playInit("""{"widget":{"height":50}}""")
        shadowOf(y).webViewClient.onPageFinished(y, server.url("/hub/y/init.js"))
        settle(3100)
        // A script whose page has finished gets three seconds to report.
        assertTrue(shadowOf(y).wasDestroyCalled())
        assertFalse(shadowOf(x).wasDestroyCalled())
        // Nothing is listed while any script may still report.
        assertEquals(0, adapter.itemCount)
        settle(7000)
        // A script that never finishes loading is cut off after ten seconds. The list then shows
        // the header, z's widget and three launchers.
        assertTrue(shadowOf(x).wasDestroyCalled())
        assertEquals(listOf(0, 1, 2, 2, 2), types())
    }

    private fun tap(view: View, x: Float, y: Float, moveY: Float = y) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves spread over 100 ms step toward moveY; with moveY equal to y, the gesture is a
        // plain tap.
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (moveY - y) * i / 10, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, moveY, 0))
        settle()
    }

    @Test
    fun pullLoadsAgainAndLauncherTapOpensMiniApp() {
        apps = """{"apps":[${app("a")}]}"""
        openHub()
        play("a" to null)
        assertEquals(listOf(0, 2), types())

        apps = """{"apps":[${app("a")},${app("b")}]}"""
        // Clearing the old loaders makes play wait for the ones the reload creates.
        LoaderWebViews.all.clear()
        // Dragging 400 dp down from near the top pulls the list to load again.
        tap(hub.fragmentView!!.all<PullLayout>().single(), 100f, 10f, dp(400f).toFloat())
        play("a" to null, "b" to null)
        idleUntil { adapter.itemCount == 3 }
        // The hub list was fetched twice: once on opening and once on the pull.
        assertEquals(2, server.requests.count { it == "/hub/apps.json" })

        val launcher = row(2)
        // Row 2 is the second launcher, b's, so its centre is tapped.
        tap(list, launcher.left + launcher.width / 2f, launcher.top + launcher.height / 2f)
        val screen = app.stack.lastFragment as MiniAppActivity
        assertEquals("b", screen.webView.params().getQueryParameter("tkaBundleId"))
    }

    @Test
    fun widgetActionAndWindowOpenOpenMiniAppWithTheirReference() {
        apps = """{"apps":[${app("a")}]}"""
        openHub()
        play("a" to """{"height":100,"data":"fromWidget","call_to_action_button":
            {"action":"open_url","text":"Open","payload":{"url":"deep.html","data":"fromAction"}}}""")
        val button = row(1).all<TextView>().single()
        // The button shows its text upper-cased.
        assertEquals("OPEN", button.text.toString())
        button.performClick()
        settle()
        val action = app.stack.lastFragment as MiniAppActivity
        // deep.html resolves against a's app URL, and the action's data replaces the widget's.
        assertEquals(server.url("/hub/a/deep.html"), shadowOf(action.webView).lastLoadedUrl.substringBefore('#'))
        assertEquals("fromAction", action.webView.params().getQueryParameter("tkaData"))
        action.finishFragment(false)
        settle()

        // window.open: the new window is the Mini App screen's view, and its first page the target.
        val widget = row(1).all<WebView>().single()
        val transport = widget.WebViewTransport()
        // Stands in for a page's window.open: the new view is to be handed back in the transport
        // carried by the message.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(widget).webChromeClient.onCreateWindow(widget, false, true, message))
        settle()
        val window = app.stack.lastFragment as MiniAppActivity
        assertSame(window.webView, transport.webView)
        val opened = server.url("/hub/a/opened.html")
        val client = shadowOf(window.webView).webViewClient
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(window.webView, opened))
        client.onPageStarted(window.webView, opened, null)
        // The page-start script carries the launch URL; its fragment ends at the closing quote.
        val fragment = shadowOf(window.webView).lastEvaluatedJavascript.substringAfter("#").substringBefore("\"")
        // The window takes the widget's own data, not the action's.
        assertEquals(listOf("a", "fromWidget"), listOf("tkaBundleId", "tkaData").map { android.net.Uri.parse("?$fragment").getQueryParameter(it) })
    }
}
