/*
 * Robolectric tests of the developer screen, whose two fields take a Mini App URL and an
 * init-script URL. go types a URL and presses Go. The tests check that the URL is saved and opened
 * under a derived id that deep links can find. They also check that an init URL opens the hub with
 * just that widget, and that replacing the URL drops the old app's scheduled notifications. The
 * LoaderWebViews shadow records the hidden views that run init scripts, so a test can play their
 * results.
 */
package org.telegram.ui.MiniApps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.telegram.LocalServer
import org.telegram.idleUntil
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.MiniApp
import org.telegram.playPage

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoaderWebViews::class])
class MiniAppDevActivityTest {
    private val server = LocalServer()
    private val app = launch()
    private val dev = app.open(MiniAppDevActivity())
    /**
     * These are read again on every use. The app field is the first EditText in view order and the
     * init field is the second.
     */
    private val appField get() = dev.fragmentView!!.all<EditText>()[0]
    private val initField get() = dev.fragmentView!!.all<EditText>()[1]

    @After
    fun close() = server.close()

    /** Enters a URL and sends it with Go, then shows the screen it opened. */
    private fun go(url: String): MiniAppActivity {
        appField.setText(url)
        appField.onEditorAction(EditorInfo.IME_ACTION_GO)
        settle()
        return app.stack.lastFragment as MiniAppActivity
    }

    @Test
    fun goSavesUrlAndOpensItsAppThatDeepLinksFind() {
        val url = server.url("/dev/app.html")
        val screen = go("$url#k=v")
        // The URL is saved verbatim, fragment included, under miniAppDevUrl in systemConfig.
        assertEquals("$url#k=v", ApplicationLoader.applicationContext.getSharedPreferences("systemConfig", Context.MODE_PRIVATE).getString("miniAppDevUrl", null))
        assertEquals(url, shadowOf(screen.webView).lastLoadedUrl.substringBefore('#'))
        val id = screen.webView.params().getQueryParameter("tkaBundleId")!!
        // The entered URL's fragment k=v becomes a launch parameter of the app.
        assertEquals("v", screen.webView.params().getQueryParameter("k"))
        assertEquals(url, MiniAppDevActivity.findDescription(id)!!.baseUrl.value)
        // An id that no saved URL produces finds nothing.
        assertNull(MiniAppDevActivity.findDescription("dev-0"))

        // A deep link to the app on top hands it the new data in place.
        app.newIntent(Intent(Intent.ACTION_VIEW, MiniApp.Reference(data = "n1").toUri(id)))
        settle()
        // The same screen stays on top instead of a new one opening.
        assertSame(screen, app.stack.lastFragment)
        assertEquals(
            """{"key":"tkaData","value":"n1"}""",
            shadowOf(screen.webView).lastEvaluatedJavascript.calls().getJSONObject(0)["params"].toString(),
        )
    }

    @Test
    fun enterOnInitUrlOpensHubWithThatOneWidget() {
        val script = server.url("/dev/init.js")
        // The trailing newline acts as Enter and is not kept in the field.
        initField.setText("$script\n")
        assertEquals(script, initField.text.toString())
        settle()
        val hub = app.stack.lastFragment as MiniAppHubActivity
        LoaderWebViews.of(script).playInit("""{"widget":{"height":150,"greeting_message":"Hello"}}""")
        val list = hub.fragmentView!!.all<org.telegram.ui.Components.RecyclerListView>().single()
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // An empty header and the widget; no launchers.
        assertEquals(listOf(0, 1), (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) })
    }

    @Test
    fun changingUrlCancelsOldAppsScheduledNotifications() {
        shadowOf(app.get().application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val old = server.url("/dev/old.html")
        // The trigger is one day (86,400,000 ms) ahead, so the notification is still pending when
        // counted.
        val set = """{"jsonrpc":"2.0","id":1,"method":"scheduled-notification:set","params":{"content":{"title":"T","body":"B"},
            "trigger":{"date":${System.currentTimeMillis() + 86_400_000}}}}"""
        val getAll = """{"jsonrpc":"2.0","id":2,"method":"scheduled-notification:get-all"}"""
        // Counts the entries that get-all returns for that screen's app.
        fun count(screen: MiniAppActivity) = screen.webView.playPage(getAll).calls().getJSONObject(0).getJSONArray("result").length()

        go(old).webView.playPage(set)
        assertEquals(1, count(app.stack.lastFragment as MiniAppActivity))
        @Suppress("DEPRECATION") app.get().onBackPressed()
        settle()
        go(server.url("/dev/new.html"))
        @Suppress("DEPRECATION") app.get().onBackPressed()
        settle()
        // Going back to the old URL yields a screen with none of its earlier notifications,
        // because saving the new URL cancelled them.
        assertEquals(0, count(go(old)))
    }
}
