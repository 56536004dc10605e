/*
 * Robolectric tests of the Mini App screen against a local HTTP server. Each test instance builds
 * a fresh server, launches the app and opens a MiniAppActivity for one description. The tests play
 * JSON-RPC calls into the page with playPage and read the answers from the last evaluated script.
 * They check the launch parameters in the URL fragment, gestures, navigation, theme and data
 * updates, link routing and permission prompts. Closing the server after each test frees its port.
 */
package org.telegram.ui.MiniApps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.webkit.PermissionRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.LocalServer
import org.telegram.idleUntil
import org.telegram.messenger.MiniApp
import org.telegram.playPage
import org.telegram.ui.LaunchActivity

@RunWith(RobolectricTestRunner::class)
class MiniAppActivityTest {
    private val server = LocalServer()
    private val url = server.url("/app/index.html")
    /**
     * The description carries the init parameter tkaBundleId "other", yet the loaded page gets
     * "app1", so the description's own id wins over a parameter of the same name.
     */
    private val description = MiniApp.Description(
        "app1", "App One", MiniApp.RawUrl(url).resolve(null),
        mapOf("lang" to "en", "tkaBundleId" to "other"), MiniApp.Reference(data = "d1"),
    )
    /**
     * JUnit makes a new instance for every test, so these fields give each test its own activity
     * and screen.
     */
    private val app = launch()
    private val screen = app.open(MiniAppActivity(description, null))
    private val web = screen.webView

    @After
    fun close() = server.close()

    @Test
    fun startLoadsTargetWithParametersInFragment() {
        // The target URL is loaded as is, with the launch parameters after '#'.
        assertEquals(url, shadowOf(web).lastLoadedUrl.substringBefore('#'))
        val p = web.params()
        val expected = mapOf(
            "tkaJsonRpc" to "true", "tkaPlatform" to "android", "tkaSequence" to "1",
            "tkaBundleId" to "app1", "tkaData" to "d1", "tkaThemeDark" to "false", "lang" to "en",
        )
        // Mapping every expected key to its actual value lets one comparison show all mismatches
        // at once.
        assertEquals(expected, expected.keys.associateWith { p.getQueryParameter(it) })
        val features = JSONObject(p.getQueryParameter("tkaFeatures")!!)
        // tkaFeatures is a JSON object whose keys name the supported method groups.
        assertEquals(setOf("gesture", "init-param", "navigation", "platform", "scheduled-notification"), features.keys().asSequence().toSet())
        assertTrue(p.getQueryParameter("tkaThemeParams")!!.contains(""""bg-color":"#"""))
    }

    @Test
    fun answersJsonRpcAndClosesOnNavigationClose() {
        // Every swipe starts out kept from swipe-back; gesture:set releases one.
        assertFalse(screen.isSwipeBackEnabled(null))
        val set = web.playPage("""{"jsonrpc":"2.0","id":1,"method":"gesture:set","params":{"gesture":"move-left-to-right","intercept":false}}""")
        // A call with an id gets a result that echoes that id.
        assertEquals("""{"jsonrpc":"2.0","id":1,"result":true}""", set.calls()[0].toString())
        assertTrue(screen.isSwipeBackEnabled(null))

        // A batch gets one answer per call that has an id or failed.
        val batch = web.playPage(
            """[{"id":2,"method":"gesture:set"},{"jsonrpc":"2.0","id":3,"method":"gesture:fly"},
            {"jsonrpc":"2.0","id":4,"method":"gesture:set","params":{"gesture":"sideways"}},
            {"jsonrpc":"2.0","method":"gesture:set","params":{"gesture":"move-left-to-right","intercept":true}},7]""",
        ).calls()
        // These are standard JSON-RPC codes. Id 2 lacks "jsonrpc" (-32600), id 3 names an unknown
        // method (-32601) and id 4 has an unknown gesture (-32602). The bare 7 is no request, so
        // its answer has a null id. The notification without an id succeeded and gets no answer.
        assertEquals(
            listOf("2 -32600", "3 -32601", "4 -32602", "null -32600"),
            (0 until batch.length()).map { batch.getJSONObject(it).let { a -> "${a["id"]} ${a.getJSONObject("error")["code"]}" } },
        )
        // That unanswered notification still took effect: intercept true keeps the swipe from
        // swipe-back again.
        assertFalse(screen.isSwipeBackEnabled(null))

        web.playPage("""{"jsonrpc":"2.0","id":5,"method":"navigation:close"}""")
        settle()
        // navigation:close pops the screen, so another fragment is now on top.
        assertNotSame(screen, app.stack.lastFragment)
    }

    @Test
    fun themeChangeAndNewDataPushInitParams() {
        val config = Configuration(app.get().resources.configuration)
        // Clears the night bits and turns night mode on, leaving the rest of uiMode unchanged.
        config.uiMode = config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or Configuration.UI_MODE_NIGHT_YES
        app.configurationChange(config)
        settle()
        // One pushed script carries both changes: the dark flag first and the new theme colours
        // second.
        val theme = shadowOf(web).lastEvaluatedJavascript.calls()
        assertEquals("init-param:set", theme.getJSONObject(0)["method"])
        assertEquals("""{"key":"tkaThemeDark","value":true}""", theme.getJSONObject(0)["params"].toString())
        assertEquals("tkaThemeParams", theme.getJSONObject(1).getJSONObject("params")["key"])

        // New data for the same page is applied in place; another page needs a new screen.
        assertTrue(screen.update(description.withReference(MiniApp.Reference(data = "d2"))))
        // Only the changed tkaData is pushed, as a notification with no id.
        assertEquals(
            """[{"jsonrpc":"2.0","method":"init-param:set","params":{"key":"tkaData","value":"d2"}}]""",
            shadowOf(web).lastEvaluatedJavascript.calls().toString(),
        )
        // A reference to another URL cannot be applied in place, so update answers false.
        assertFalse(screen.update(description.withReference(MiniApp.Reference(url = "other.html"))))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backWalksWebHistoryBeforeClosing() {
        // With two history entries, the first back goes back within the page and the second closes
        // the screen.
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).pushEntryToHistory(server.url("/app/page2.html"))
        app.get().onBackPressed()
        settle()
        assertSame(screen, app.stack.lastFragment)
        assertEquals(url, web.url)
        app.get().onBackPressed()
        settle()
        assertNotSame(screen, app.stack.lastFragment)
    }

    @Test
    @Suppress("DEPRECATION")
    fun linksOfOwnSchemeOpenInAppOthersGoToSystemWebOnesStay() {
        val client = shadowOf(web).webViewClient
        val activity = shadowOf(app.get())
        val own = MiniApp.Reference(data = "x").toUri("app2")
        // A link of the app's own scheme is taken over and reopens LaunchActivity explicitly with
        // the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, own.toString()))
        activity.nextStartedActivity.let {
            assertEquals(LaunchActivity::class.java.name, it.component?.className)
            assertEquals(own, it.data)
        }
        // Other schemes go to the system as an implicit VIEW intent with no component set.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.com"))
        activity.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW to Uri.parse("mailto:a@example.com"), it.action to it.data)
            assertNull(it.component)
        }
        // Web and about: links return false, so the view loads them itself and nothing is started.
        for (link in listOf(server.url("/app/next.html"), "https://127.0.0.1/x", "about:blank")) {
            assertFalse(link, client.shouldOverrideUrlLoading(web, link))
        }
        assertNull(activity.nextStartedActivity)
    }

    private class Request(vararg val wanted: String) : PermissionRequest() {
        /**
         * Stays null until the page's request is answered. deny records an empty list, so a denial
         * can be told apart from no answer.
         */
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse("http://127.0.0.1")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    /** Answers the system's permission prompt (request code 384) as the user would; returns what it asked for. */
    private fun answerPrompt(activity: LaunchActivity, vararg results: Int): List<String> {
        // The prompt may appear only after posted work runs, so wait until it shows up.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(384, prompt.requestCode)
        val names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // results pair with names by index and need one entry per name. Only the granted ones are
        // granted in the shadow app, so later permission checks agree with the prompt.
        names.filterIndexed { i, _ -> results[i] == PackageManager.PERMISSION_GRANTED }.forEach { shadowOf(activity.application).grantPermissions(it) }
        // Returns the result the way the system's permission activity does, with both extras.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        // The asked-for names let a test check which Android permissions a web request maps to.
        return names.toList()
    }

    @Test
    fun cameraMicrophoneAndLocationRequestsGoThroughDialogs() {
        val chrome = shadowOf(web).webChromeClient
        val activity = app.get()
        // Camera is already granted, so no system prompt appears and the request is granted
        // straight away.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        idleUntil { camera.answer != null }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.answer)

        // Refused in the system prompt: the alert offers the settings, "not now" denies.
        val microphone = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(microphone)
        // A microphone request asks for RECORD_AUDIO only.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPrompt(activity, PackageManager.PERMISSION_DENIED))
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Dismissing the alert takes the "not now" path, so the page's request is denied.
        ShadowDialog.getLatestDialog().dismiss()
        idleUntil { microphone.answer != null }
        assertEquals(emptyList<String>(), microphone.answer)

        var allowed: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1") { _, allow, _ -> allowed = allow }
        // A location request asks for coarse and fine location together; granting both allows the
        // page's geolocation.
        val location = answerPrompt(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), location)
        idleUntil { allowed != null }
        assertTrue(allowed!!)
    }
}
