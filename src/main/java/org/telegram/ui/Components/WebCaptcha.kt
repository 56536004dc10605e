/*
 * Runs a web captcha challenge (hCaptcha is the only variant) inside a WebView that loads a
 * bundled HTML page, which reads a JSON config and reports its progress through a JavaScript
 * bridge. start() builds an Instance that begins loading at once. The Instance keeps one callback
 * field as its state: a Background.Callback while loading unseen, then a Session.Callback that the
 * caller attaches when the page opens, then FinishState once the page closes or completes, and
 * null after destroy. create() maps the server's captcha type to an implementation and returns
 * null for unknown types.
 */
package org.telegram.ui.Components

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.graphics.ColorUtils
import org.json.JSONObject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.WebClient
import org.telegram.messenger.WebContext
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.Theme

/**
 * Declaration of web captcha types and useful methods
 */
sealed class WebCaptcha() {
    /**
     * The view is handed to the caller once the challenge opens, and the caller is expected to
     * show it.
     */
    interface Session {
        val view: View

        /**
         * Stop receiving any updates and destroy associated [view]
         */
        fun destroy()

        /**
         * Gets (response, null) when the page completes and (null, error) when it closes; the
         * error may itself be null if the close event carried no message.
         */
        interface Callback : StateCallback {
            operator fun invoke(response: Response?, error: CloseError?)
        }
    }

    /**
     * Handed to Background.Callback when the page opens; attach has to be called during that same
     * callback, otherwise open() throws.
     */
    interface Challenge {
        /**
         * Attach callback to challenge. Further results of the session are
         * delivered to [callback].
         */
        fun attach(callback: Session.Callback): Session
    }

    interface Background {
        fun destroy()

        interface Callback : StateCallback {
            operator fun invoke(challenge: Challenge?, response: Response?, error: CloseError?)
        }
    }

    /**
     * Closing error
     */
    class CloseError(val code: String, private val message: String?) {
        /**
         * For example, code "A" with message "b" prints as "A (b)", and with a null message only
         * "A".
         */
        override fun toString(): String {
            return if (message != null) {
                "$code ($message)"
            } else {
                code
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CloseError) return false

            if (code != other.code) return false
            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            var result = code.hashCode()
            result = 31 * result + (message?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Captcha response
     */
    class Response(val response: String?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Response) return false

            if (response != other.response) return false

            return true
        }

        override fun hashCode(): Int {
            return response?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Response(response=$response)"
        }
    }

    /**
     * Marker interface for callback parameters. Realistically
     * this interface for compile-time safety to avoid passing
     * invalid type as callback.
     */
    sealed interface StateCallback

    /**
     * Called once per Instance; the serialized result is returned to the page through the bridge's
     * getConfig.
     */
    protected abstract fun createConfig(): JSONObject
    /**
     * Becomes the base URL of the loaded HTML, so the page runs with the captcha host as its
     * origin.
     */
    protected abstract fun createUrl(): String

    /**
     * Loading starts inside the Instance constructor, so results can arrive on the callback soon
     * after this returns.
     */
    fun start(context: Context, callback: Background.Callback): Background {
        return Instance(context, this, callback)
    }

    /**
     * hCaptcha implementation
     */
    class Hcaptcha(private val key: String, private val host: String?) : WebCaptcha() {
        /**
         * A null host falls back to a subdomain built from the key, a host that already has an
         * http or https scheme is used as is, and a bare host name gets an https scheme added in
         * front.
         */
        override fun createUrl(): String {
            val host = host
                ?: return "https://$key.android-sdk.hcaptcha.com"
            if (host.startsWith("https://") || host.startsWith("http://")) {
                return host
            }
            return "https://$host"
        }

        override fun createConfig(): JSONObject {
            return JSONObject().apply {
                put("type", "hcaptcha")
                put("key", key)
                put("src", "https://js.hcaptcha.com/1/api.js?custom=true")
                put("language", LocaleController.getInstance().currentLocale.language)
                put(
                    "theme", JSONObject().apply {
                        val primaryColor = Theme.getColor(Theme.key_changephoneinfo_image2)
                        val warnColor = Theme.getColor(Theme.key_text_RedBold)
                        val backgroundColor = Theme.getColor(Theme.key_windowBackgroundWhite)
                        val foregroundColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText)

                        put(
                            "palette", JSONObject().apply {
                                put("mode", if (Theme.isCurrentThemeDark()) "dark" else "light")
                                put(
                                    "grey", JSONObject().apply {
                                        // Ten grey shades keyed "100" to "1000", blended from
                                        // background to foreground: index 0 gives pure background
                                        // at "100", index 9 gives pure foreground at "1000", and
                                        // index 4 gives a 4/9 mix at "500".
                                        repeat(10) { index ->
                                            put(((index + 1) * 100).toString(), ColorUtils.blendARGB(
                                                backgroundColor, foregroundColor, index / 9f
                                            ).toHexColor())
                                        }
                                    }
                                )

                                put(
                                    "primary", JSONObject().apply {
                                        put("main", primaryColor.toHexColor())
                                    }
                                )

                                put(
                                    "warn", JSONObject().apply {
                                        put("main", warnColor.toHexColor())
                                    }
                                )

                                put(
                                    "text", JSONObject().apply {
                                        put("heading", foregroundColor.toHexColor())
                                        put("body", foregroundColor.toHexColor())
                                    }
                                )
                            }
                        )

                        put(
                            "component", JSONObject().apply {
                                // The same colors object is put under every state, and the same
                                // states object under every component, so all of them share one
                                // look.
                                val colors = JSONObject().apply {
                                    put("fill", backgroundColor.toHexColor())
                                    put("border", backgroundColor.toHexColor())
                                    put("text", foregroundColor.toHexColor())
                                    put("icon", foregroundColor.toHexColor())
                                }

                                val states = JSONObject().apply {
                                    repeat(3) {
                                        put(arrayOf("main", "hover", "focus")[it], colors)
                                    }
                                }

                                repeat(7) {
                                    put(
                                        arrayOf(
                                            "checkbox", "challenge", "modal", "list", "listItem", "prompt", "button"
                                        )[it], states
                                    )
                                }
                            }
                        )
                    }
                )
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Hcaptcha) return false

            if (key != other.key) return false
            if (host != other.host) return false

            return true
        }

        override fun hashCode(): Int {
            var result = key.hashCode()
            result = 31 * result + (host?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Hcaptcha(key=$key, host=$host)"
        }
    }

    /**
     * One object implements all three interfaces, so the same instance is given out as Background,
     * then as Challenge, and is returned as Session.
     */
    private class Instance(context: Context, captcha: WebCaptcha, private var callback: StateCallback?) : Challenge, Background, Session {
        /**
         * Built once in the constructor, where the current Theme colors and locale are read, and
         * not again on later getConfig calls.
         */
        private val config = captcha.createConfig().toString()
        val captcha = captcha
        override val view: WebView

        private val client: WebClient

        init {
            val webContext = WebContext(context.applicationContext)
            view = WebView(webContext)
            client = WebClient(view)

            view.run {
                settings.loadWithOverviewMode = true
                settings.javaScriptEnabled = true
                setBackgroundColor(Color.TRANSPARENT)

                // Stays true until the page sends "init"; only uncaught script errors before that
                // point close the challenge.
                var beforeInit = true
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun getConfig(): String {
                        return config
                    }

                    @JavascriptInterface
                    fun onEvent(event: String?, message: String?) {
                        // Bridge methods are not called on the UI thread, so events are posted
                        // there, and all callback state changes happen on one thread.
                        AndroidUtilities.runOnUIThread {
                            // Unknown or null event names are ignored.
                            when (event) {
                                "init" -> beforeInit = false
                                "open" -> open()
                                "close" -> close(parseError(message))
                                "complete" -> complete(Response(message))
                                else -> {}
                            }
                        }
                    }
                }, "CaptchaProxy")

                client.onLoad {
                    Browser.openUrl(view.context, it)
                    true
                }

                // Before init, a console message starting with "Uncaught" closes the challenge
                // with a SCRIPT_ERROR that carries the full message text.
                client.onMessage {
                    if (beforeInit && it.startsWith("Uncaught")) {
                        close(CloseError("SCRIPT_ERROR", it))
                    }
                }

                setOnTouchListener(CardinalTouchIntercept { true })

                loadDataWithBaseURL(
                    captcha.createUrl(),
                    context.assets.open("captcha.html").use {
                        String(it.readBytes())
                    },
                    "text/html", "UTF-8", null
                )
            }
        }

        /**
         * The text is split at the first colon: "a:b:c" gives code "a" and message "b:c". A string
         * with no colon, or with a colon first such as ":x", becomes the whole code with a null
         * message.
         */
        private fun parseError(value: String?): CloseError? {
            if (value == null) {
                return null
            }
            val delimiter = value.indexOf(':')
            if (delimiter <= 0) {
                return CloseError(value, null)
            }
            return CloseError(value.substring(0, delimiter), value.substring(delimiter + 1))
        }

        /**
         * When still in the background state, this passes itself as the Challenge; the callback
         * must call attach during that call, which swaps in a Session.Callback, or the check
         * throws IllegalStateException.
         */
        private fun open() {
            callback.let {
                if (it is Background.Callback) it(this, null, null)
                check(callback !is Background.Callback) { "Challenge is not accepted or destroyed" }
            }
        }

        /**
         * The old callback is captured and FinishState is set first, so any later event delivers
         * nothing. Background callers never got the view, so the instance destroys itself; Session
         * callers own the view and must call destroy.
         */
        private fun close(error: CloseError?) {
            callback.let {
                callback = FinishState
                if (it is Background.Callback) {
                    destroy()
                    it(null, null, error)
                } else if (it is Session.Callback) {
                    it(null, error)
                }
            }
        }

        /**
         * Follows the same state switch as close, but delivers the response instead of an error.
         */
        private fun complete(response: Response?) {
            callback.let {
                callback = FinishState
                if (it is Background.Callback) {
                    destroy()
                    it(null, response, null)
                } else if (it is Session.Callback) {
                    it(response, null)
                }
            }
        }

        /**
         * Accepted only while the background callback is set, or again with the very same
         * callback. After a finish, after destroy, or with a different session callback, it
         * throws.
         */
        override fun attach(callback: Session.Callback): Session {
            if (this.callback is Background.Callback || this.callback === callback) {
                this.callback = callback
            } else {
                throw IllegalStateException()
            }
            return this
        }

        override fun destroy() {
            // Null marks the instance as destroyed, so a second call does nothing. FinishState
            // still passes this check, so the client is released after a finish.
            if (callback == null) return
            callback = null
            client.destroy()
        }
        
        /**
         * A non-null marker for a finished instance, kept apart from null, which means destroyed.
         */
        private object FinishState: StateCallback
    }

    companion object {
        /**
         * Drops alpha and prints six lowercase hex digits: 0x80FF0000 becomes "#ff0000".
         */
        private fun Int.toHexColor(): String {
            return String.format("#%06x", 0xFFFFFF and this)
        }

        /**
         * A missing captcha_key becomes an empty key, and a missing captcha_host falls back to the
         * key-based host.
         */
        fun create(type: TLRPC.TL_auth_sentCodeTypeCaptcha): WebCaptcha? {
            return when (type.captcha_type) {
                "hcaptcha" -> Hcaptcha(type.captcha_key ?: "", type.captcha_host)
                else -> null // prevent creation of unknown captcha type
            }
        }
    }
}
