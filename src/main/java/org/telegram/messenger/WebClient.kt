/*
 * Wraps a WebView by installing its own WebViewClient and WebChromeClient and turning their
 * callbacks into events for listener lists that callers register by invoking a Listeners property
 * with a lambda. Every dispatch goes through unaryPlus, which yields nothing once the weak view
 * reference is cleared, so events stop after destroy. For boolean events the first listener that
 * returns true decides. Permission listeners are suspend functions run on GlobalMainScope, and
 * their jobs are tracked so that a cancel or destroy stops them before they answer. The page state
 * flags are written by ViewClient, and isCurrentError is also read by ChromeClient when it reports
 * titles.
 */
package org.telegram.messenger

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.EnumSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.telegram.messenger.utils.GlobalMainScope

class WebClient(webView: WebView) {
    companion object {
        private val logPrefix = "[${WebClient::class.java.simpleName}]"
        /**
         * Main-looper handler shared by every instance; each ViewClient posts and removes only its
         * own visibleCallback.
         */
        private val handler = Handler(Looper.getMainLooper())

        private fun isIgnoreUrl(uri: Uri?): Boolean {
            return if (uri == null) {
                false
            } else (uri.path ?: "").endsWith("/favicon.ico")
        }

        private fun isIgnoreUrl(url: String?): Boolean {
            return if (url == null) {
                false
            } else isIgnoreUrl(Uri.parse(url))
        }
    }

    /**
     * A true result from any listener makes shouldOverrideUrlLoading return true, which stops the
     * WebView from loading that URL itself.
     */
    val onLoad: Listeners<(String) -> Boolean> = Holder()
    /**
     * A true result answers the request with an empty body instead of letting the WebView fetch
     * it.
     */
    val onRequest: Listeners<(String) -> Boolean> = Holder()
    val onError: Listeners<(String) -> Unit> = Holder()
    val onPageStart: Listeners<(String) -> Unit> = Holder()
    val onPageFinish: Listeners<(String) -> Unit> = Holder()
    val onPageVisible: Listeners<() -> Unit> = Holder()
    val onTitleChange: Listeners<(String) -> Unit> = Holder()
    val onOpenWindow: Listeners<(Window) -> Boolean> = Holder()
    /**
     * Listeners are asked in order until one returns a non-null set, which becomes the answer.
     */
    val onPermission: Listeners<suspend (Permission.Request) -> Set<Permission>?> = Holder()
    val onMessage: Listeners<(String) -> Unit> = Holder()

    /**
     * Set by any reported error and cleared on page start; while it is set, titles are passed on
     * as empty strings.
     */
    private var isCurrentError = false
    /**
     * True from page start until the visibility check is scheduled or run, so that onPageVisible
     * fires once per load.
     */
    private var isAwaitVisible = false
    private var webView: WeakReference<WebView>? = null
    private val permissionRequests = hashMapOf<PermissionRequest, Job>()
    private var locationRequest: Job? = null

    init {
        this.webView = WeakReference(webView)

        // Registered before any caller listener, so favicon requests are always answered empty and
        // never reach later listeners.
        onRequest { isIgnoreUrl(it) }

        webView.webViewClient = ViewClient()
        webView.webChromeClient = ChromeClient()
    }

    fun destroy() {
        // The map is copied and cleared before cancelling, so the jobs are cancelled from a
        // snapshot rather than the live map.
        val permissionJobs = permissionRequests.values.toList()
        permissionRequests.clear()
        permissionJobs.forEach{ runCatching { it.cancel() } }

        locationRequest?.cancel()
        locationRequest = null

        // The field is cleared before teardown, so callbacks fired by stopLoading or loadUrl
        // dispatch to no listener; each step is wrapped so that one failure does not skip the
        // others.
        val wv = webView
        webView = null
        wv?.get()?.apply {
            runCatching { stopLoading() }
            runCatching { loadUrl("about:blank") }
            runCatching { destroy() }
        }
    }

    // Registered listeners, or null when the view is gone or nothing is registered.
    private operator fun <T : Function<*>> Listeners<T>.unaryPlus(): Iterable<T>? {
        // Holder is the only implementation of the sealed interface, so the when needs no other
        // branch.
        return if (webView?.get() == null) {
            null
        } else when (this) {
            is Holder -> takeIf { !it.isEmpty() }
        }
    }

    inner class ChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            val listeners = +onPermission
            if (listeners == null) {
                request.deny()
                return
            }
            // Requested resources are mapped to Permission values and unknown ones are dropped;
            // for example video capture plus an unmatched resource gives {CAMERA}. LOCATION has a
            // null resource, so it never matches here.
            val permissions = EnumSet.noneOf(Permission::class.java)
            request.resources.forEach { permission ->
                Permission.entries.find { permission != null && it.resource == permission }?.let{ permissions += it }
            }
            if (permissions.isEmpty()) {
                request.deny()
                return
            }
            permissionRequests[request] = GlobalMainScope.launch {
                val permissionRequest = WebClient.Permission.Request(request.origin?.toString() ?: "", permissions)
                // When no listener returns a set, the empty set leads to a deny.
                val granted = listeners.firstNotNullOfOrNull { it.invoke(permissionRequest) } ?: emptySet()
                // Throws if onPermissionRequestCanceled or destroy cancelled the job while
                // listeners ran, so a cancelled request is never answered.
                ensureActive()
                if (granted.isNotEmpty())
                    request.grant(granted.map { it.resource!! }.toTypedArray())
                else
                    request.deny()
            }
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            (+onTitleChange)?.forEach { it.invoke(title?.takeIf { !isCurrentError } ?: "") }
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            if (resultMsg == null) return false
            val transport = (resultMsg.obj as? WebView.WebViewTransport) ?: return false
            // The result is true only if some listener accepts the window; that listener then has
            // to call Window.attach.
            val listeners = +onOpenWindow ?: return false
            val window = Window(transport, resultMsg)
            return listeners.any { it.invoke(window) }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            permissionRequests.remove(request)?.cancel()
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback
        ) {
            val listeners = +onPermission
            if (listeners == null) {
                callback(origin, false, false)
                return
            }
            val permission = Permission.LOCATION
            // Only one location prompt is pending at a time; a new prompt cancels the job for the
            // earlier one.
            locationRequest?.cancel()
            locationRequest = GlobalMainScope.launch {
                val request = WebClient.Permission.Request(origin ?: "", setOf(permission))
                // Access is allowed only when the returned set contains LOCATION; the final false
                // passed to the callback means the answer is not retained.
                val allow = listeners.firstNotNullOfOrNull { it.invoke(request) }?.contains(permission) ?: false
                ensureActive()
                callback(origin, allow, false)
            }
        }

        override fun onGeolocationPermissionsHidePrompt() {
            locationRequest?.cancel()
            locationRequest = null
        }

        override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            FileLog.d("${logPrefix} Console message: ${message} (${sourceID}:${lineNumber})")
            (+onMessage)?.forEach { it.invoke(message ?: "") }
        }
    }

    private inner class ViewClient : WebViewClient() {
        /**
         * Keeping one Runnable instance lets removeCallbacks cancel exactly the delayed post made
         * by onPageFinished.
         */
        private val visibleCallback = Runnable {
            (+onPageVisible)?.forEach { it.invoke() }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            return (+onLoad)?.any { it.invoke(url) } ?: false
        }

        override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? {
            if (url.isNullOrBlank()) return null
            // The any call stops at the first listener that returns true.
            return if ((+onRequest)?.any { it.invoke(url) } ?: false) {
                WebResourceResponse("application/octet-stream", null, ByteArrayInputStream(ByteArray(0)))
            } else {
                null
            }
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // A failed favicon load is not reported and does not set the error flag.
            if (isIgnoreUrl(failingUrl)) return
            FileLog.e("${logPrefix} Load error: ${errorCode} ${description} ${failingUrl}")
            // An empty description falls back to the code, so code -2 with no text gives
            // "unknown::-2".
            onError(description.orEmpty().ifEmpty { "unknown::${errorCode}" })
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // Only main-frame HTTP errors are reported, so failing subresources do not mark the
            // page as failed.
            if (!request.isForMainFrame || isIgnoreUrl(request.url)) return
            FileLog.e("${logPrefix} HTTP error: ${response.statusCode} ${request.url}")
            onError("http::${response.statusCode}")
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every SSL error cancels the load, but it is reported only when it belongs to the
            // page URL.
            handler.cancel()
            if (view.url != error.url) return
            FileLog.e("${logPrefix} SSL error: ${error.primaryError} ${error.url}")
            onError("ssl::${error.primaryError}")
        }

        private fun onError(error: String) {
            isCurrentError = true
            (+onError)?.forEach { it.invoke(error) }
        }

        override fun onPageStarted(
            view: WebView,
            url: String?,
            favicon: Bitmap?
        ) {
            isCurrentError = false
            isAwaitVisible = true
            // Drops a visibility check still pending from the previous page.
            handler.removeCallbacks(visibleCallback)
            (+onPageStart)?.forEach { it.invoke(url ?: "") }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Reads and clears the flag first, so a second onPageFinished for the same load
            // schedules nothing.
            val needCheck = isAwaitVisible
            isAwaitVisible = false
            (+onPageFinish)?.forEach { it.invoke(url ?: "") }
            if (!needCheck) return
            // From API 23 onPageCommitVisible normally fires and runs the callback at once; the
            // 2000 ms delay is a fallback. Older versions run it here immediately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                handler.postDelayed(visibleCallback, 2000)
            else
                visibleCallback.run()
        }

        override fun onPageCommitVisible(view: WebView, url: String?) {
            // Clearing the flag stops a later onPageFinished from scheduling a second run.
            isAwaitVisible = false
            handler.removeCallbacks(visibleCallback)
            visibleCallback.run()
        }
    }

    class Window(
        private val transport: WebView.WebViewTransport,
        private val message: Message
    ) {
        /**
         * Assigns the new view to the transport and sends the message so the WebView can finish
         * opening the window.
         */
        fun attach(webView: WebView) {
            transport.webView = webView
            message.sendToTarget()
        }
    }

    enum class Permission(val resource: String?) {
        CAMERA(PermissionRequest.RESOURCE_VIDEO_CAPTURE),
        MICROPHONE(PermissionRequest.RESOURCE_AUDIO_CAPTURE),
        LOCATION(null);

        class Request(
            val origin: String,
            val permissions: Set<Permission>
        )
    }

    sealed interface Listeners<T : Function<*>> {
        operator fun invoke(callback: T)
    }

    // Holds a single callback or an array of them; turned into a list on first iteration.
    private class Holder<T : Function<*>> : Listeners<T>, Iterable<T> {
        /**
         * Holds null, a single callback, an Array of callbacks, or, after the first iteration, a
         * List.
         */
        private var elements: Any? = null
        fun isEmpty() = elements == null

        @Suppress("UNCHECKED_CAST")
        override fun invoke(callback: T) {
            // Two registrations give arrayOf(a, b) and a third appends c. Registering after the
            // first iteration throws, so all listeners must be added before that event is first
            // dispatched.
            elements = when (val current = elements) {
                null -> callback
                is List<*> -> throw IllegalStateException()
                is Array<*> -> (current as Array<Any?>).plus(callback)
                else -> arrayOf(current, callback)
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun iterator(): Iterator<T> {
            // The first iteration converts the storage to a List and keeps it; the recursive call
            // then returns the List's iterator.
            elements = when (val current = elements) {
                null -> emptyList<T>()
                is List<*> -> return current.iterator() as Iterator<T>
                is Array<*> -> current.map { it as T }
                else -> listOf(current as T)
            }
            return iterator()
        }
    }
}
