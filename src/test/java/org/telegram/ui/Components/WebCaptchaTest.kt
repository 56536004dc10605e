/*
 * Robolectric tests that drive WebCaptcha's page through its "CaptchaProxy" JavaScript interface.
 * They call the interface's methods by reflection and then drain the main looper, so the captcha's
 * reactions run before each assertion. start creates an hcaptcha captcha for a local host, starts
 * it with an Events background callback and wraps the resulting session's WebView in a Page.
 * Events and Session turn every callback into a short string, so one list comparison checks the
 * whole order of reports.
 */
package org.telegram.ui.Components

import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.Theme

@RunWith(RobolectricTestRunner::class)
class WebCaptchaTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds the sent-code type the captcha is created from. The key is always "site", so only the
     * type and host vary between tests.
     */
    private fun type(type: String, host: String?) = TLRPC.TL_auth_sentCodeTypeCaptcha().apply {
        captcha_type = type
        captcha_key = "site"
        captcha_host = host
    }

    /** Records what the captcha reports; [onOpen] answers a challenge. */
    private class Events(val onOpen: (WebCaptcha.Challenge) -> Unit = {}) : WebCaptcha.Background.Callback {
        val seen = mutableListOf<String>()
        override fun invoke(challenge: WebCaptcha.Challenge?, response: WebCaptcha.Response?, error: WebCaptcha.CloseError?) {
            // Adds one entry per call in the form "challenge present, response text, error", for
            // example "true null null" when only a challenge arrives.
            seen += "${challenge != null} ${response?.response} $error"
            challenge?.let(onOpen)
        }
    }

    private class Session : WebCaptcha.Session.Callback {
        val seen = mutableListOf<String>()
        override fun invoke(response: WebCaptcha.Response?, error: WebCaptcha.CloseError?) {
            seen += "${response?.response} $error"
        }
    }

    private class Page(val view: WebView) {
        private val proxy = shadowOf(view).getJavascriptInterface("CaptchaProxy")
        /**
         * Takes the first declared method with that name whatever its visibility, so names must
         * not repeat on the proxy. Every argument is passed as a String.
         */
        fun call(name: String, vararg args: String?): Any? =
            proxy.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(proxy, *args)
        fun event(event: String, message: String? = null) {
            call("onEvent", event, message)
            // Drains the main looper so anything the event posted there has run before the test
            // asserts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun console(message: String) = shadowOf(view).webChromeClient.onConsoleMessage(message, 1, "captcha.html")
    }

    private fun start(events: Events) =
        Page((WebCaptcha.create(type("hcaptcha", "127.0.0.1:1"))!!.start(context, events) as WebCaptcha.Session).view as WebView)

    /**
     * Masks off the alpha to match the page palette, so 0xFF2196F3 becomes "#2196f3".
     */
    private fun hex(key: Int) = String.format("#%06x", 0xffffff and Theme.getColor(key))

    @Test
    fun startLoadsPageAtCaptchaUrlWithThemeConfig() {
        // Only hcaptcha gets a captcha here; a recaptcha type with no host yields null.
        assertNull(WebCaptcha.create(type("recaptcha", null)))
        val page = start(Events())
        val loaded = shadowOf(page.view).lastLoadDataWithBaseURL
        assertEquals("https://127.0.0.1:1", loaded.baseUrl)
        assertEquals(context.assets.open("captcha.html").use { String(it.readBytes()) }, loaded.data)

        val config = JSONObject(page.call("getConfig") as String)
        assertEquals("hcaptcha site", "${config["type"]} ${config["key"]}")
        val palette = config.getJSONObject("theme").getJSONObject("palette")
        assertEquals(if (Theme.isCurrentThemeDark()) "dark" else "light", palette["mode"])
        assertEquals(hex(Theme.key_changephoneinfo_image2), palette.getJSONObject("primary")["main"])
        val grey = palette.getJSONObject("grey")
        assertEquals(listOf(hex(Theme.key_windowBackgroundWhite), hex(Theme.key_windowBackgroundWhiteBlackText)), listOf(grey["100"], grey["1000"]))
    }

    @Test
    fun openMustAttachOrDestroyAndTheEndComesOnce() {
        val session = Session()
        val events = Events { it.attach(session) }
        val page = start(events)
        page.event("open")
        page.event("complete", "token")
        page.event("close", "NET:timeout")
        page.event("open")
        // Only the first open reaches the background callback. Once a session is attached, it gets
        // the token, and the later close and second open report nothing more.
        assertEquals(listOf("true null null"), events.seen)
        assertEquals(listOf("token null"), session.seen)
        // An attached session keeps the view alive.
        assertTrue(!shadowOf(page.view).wasDestroyCalled())

        // Destroying in place of attaching is accepted; doing neither is not.
        start(Events { (it as WebCaptcha.Background).destroy() }).apply {
            event("open")
            assertTrue(shadowOf(view).wasDestroyCalled())
        }
        val refused = runCatching { start(Events()).event("open") }.exceptionOrNull()
        // The refusal surfaces wrapped by the reflective call, so the whole cause chain is
        // searched for the IllegalStateException.
        assertTrue(generateSequence(refused) { it.cause }.any { it is IllegalStateException })
    }

    @Test
    fun closeWithoutSessionDestroysAndScriptErrorsCountBeforeInit() {
        val events = Events()
        val page = start(events)
        page.event("close", "NET:timeout")
        page.event("complete", "token")
        // Without a session, "NET:timeout" reaches the background callback as "NET (timeout)", the
        // view is destroyed and the later complete is dropped.
        assertEquals(listOf("false null NET (timeout)"), events.seen)
        assertTrue(shadowOf(page.view).wasDestroyCalled())

        val early = Events()
        // Before init, a console error ends the captcha as SCRIPT_ERROR, with the message as the
        // detail.
        start(early).console("Uncaught ReferenceError: x")
        assertEquals(listOf("false null SCRIPT_ERROR (Uncaught ReferenceError: x)"), early.seen)

        val late = Events()
        start(late).apply {
            event("init")
            console("Uncaught ReferenceError: x")
            event("close", "CANCELLED")
        }
        // After init, console errors are not reported; only the CANCELLED close is.
        assertEquals(listOf("false null CANCELLED"), late.seen)
    }
}
