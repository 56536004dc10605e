/*
 * Fetches a JSON list of mini apps from the hub URL held by the messages controller and turns each
 * entry into an Item with a description, launcher visuals and an optional widget. The list is
 * cached per account. Widgets come from running each app's init script in an offscreen WebView,
 * which reports back through a JavaScript bridge under two timeouts. load(retry) always fetches
 * and resolves widgets. loadUnresolved tries the cache first, then a forced fetch without widgets.
 * The cache records its source URL and whether widgets were resolved, so a widget-less list is
 * never served to a caller that needs widgets.
 */
package org.telegram.messenger

import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.telegram.messenger.MiniApp.Description
import org.telegram.messenger.MiniApp.RawUrl
import org.telegram.messenger.MiniApp.Reference
import org.telegram.messenger.MiniApp.ResolvedUrl
import org.telegram.messenger.MiniAppLoader.Item.Widget
import org.telegram.messenger.MiniAppLoader.Item.WithReference
import org.telegram.messenger.utils.GlobalMainScope
import org.telegram.messenger.utils.Http
import org.telegram.messenger.utils.asIterable
import org.telegram.messenger.utils.optNonEmpty
import org.telegram.messenger.utils.toJsonValue

class MiniAppLoader(currentAccount: Int) : BaseController(currentAccount) {
    companion object : ControllerCompanion<MiniAppLoader>(::MiniAppLoader) {
        /**
         * The load timeout covers the whole widget resolution, page load included. The run timeout
         * only starts once the page finishes loading. A page that takes 10 s fails on the first
         * limit; a script that hangs after a 1 s load fails at about 4 s.
         */
        private const val APP_INIT_LOAD_TIMEOUT = 10_000L
        private const val APP_INIT_RUN_TIMEOUT = 3_000L
    }

    fun interface LoadCallback {
        fun onComplete(item: Item?)
    }

    /**
     * The empty URL never equals a usable hub URL, because load() only compares against non-empty
     * URLs. So the first non-forced call always fetches.
     */
    private var loadCache = LoadCache("", emptyList(), true)

    /**
     * Returns null when app_url, bundle_id or name is missing or empty. app_url is resolved
     * against the catalogue URL, then split into a base URL and init params.
     */
    private suspend fun resolveItem(
        data: JSONObject,
        configRawUrl: RawUrl,
        resolveInit: Boolean,
    ): Item? {
        val splitUrl = run {
            val rawUrl = data.optNonEmpty("app_url") ?: return null
            val resolvedUrl = configRawUrl.resolve(rawUrl)
            resolvedUrl.splitParams()
        }
        val description = Description(
            id = data.optNonEmpty("bundle_id") ?: return null,
            name = data.optNonEmpty("name") ?: return null,
            baseUrl = splitUrl.url,
            initParams = splitUrl.params
        )
        val launcher = run {
            // Compares the raw value to lowercase enum names, so "center" selects CENTER while
            // "Center" falls back to LEFT.
            val align = data.optNonEmpty("name_align")
                ?.let { a -> Item.Align.entries.find { it.name.lowercase() == a } }
                ?: Item.Align.LEFT

            // Entries that are not objects, or that lack src, are dropped. If nothing is left, the
            // local return makes images() yield null instead of an empty Images.
            fun JSONArray.images(): Item.Images? = asIterable()
                .mapNotNull { (it as? JSONObject)?.extractImage() }
                .run { Item.Images(ifEmpty { null } ?: return null) }

            val icons = data.optJSONArray("icons")?.images()
            val images = data.optJSONArray("images")?.images()
            // Accepts only a leading '#' followed by hex and keeps the low 24 bits, so alpha is
            // always zero. "#FF8800" gives 0xFF8800, and "#80FF8800" also gives 0xFF8800. Anything
            // unparsable gives 0.
            val background = data.optNonEmpty("background_color")
                ?.takeIf { it.first() == '#' }?.substring(1)?.toLongOrNull(16)
                ?.and(0xFFFFFF)?.toInt()
                ?: 0

            Item.Launcher(align, icons, images, background)
        }
        // The init script URL is resolved against the catalogue URL. A failed or timed-out init
        // only leaves the widget null; the item is still returned.
        val widget = if (resolveInit) data.optNonEmpty("app_init_script_url")?.let { rawUrl ->
            configRawUrl.resolve(rawUrl).let { initUrl -> resolveWidget(initUrl) }
        } else null
        return Item(
            description = description,
            launcher = launcher,
            widget = widget,
        )
    }

    /**
     * First looks in whatever list the cache serves. If the id is not there, it forces a network
     * fetch. If there is no hub URL, both steps return an empty list and the callback gets null.
     * The Runnable cancels the launched job.
     */
    fun loadUnresolved(id: String, callback: LoadCallback): Runnable {
        val job = GlobalMainScope.launch {
            val loaded =
                loadUnresolved(false, id)
                    ?: loadUnresolved(true, id)
            callback.onComplete(loaded?.result)
        }
        return Runnable { job.cancel() }
    }

    /**
     * Null means the id was not in the list, which makes the caller fall through to the forced
     * attempt.
     */
    private suspend fun loadUnresolved(force: Boolean, id: String): LoadResult<Item>? {
        val resp = load(force = force, resolveInit = false, retry = false)
        val item = resp.result.find { it.description.id == id } ?: return null
        return LoadResult(item, resp.fromCache)
    }

    suspend fun load(retry: Boolean): List<Item> {
        val resp = load(force = true, resolveInit = true, retry = retry)
        return resp.result
    }

    /**
     * Served from the cache when there is no hub URL (as an empty list), or when the call is not
     * forced, the URL is unchanged, and widgets are either not needed or already resolved. For
     * example, a list cached by loadUnresolved with items is refetched by a later non-forced
     * request that needs widgets.
     */
    private suspend fun load(force: Boolean, resolveInit: Boolean, retry: Boolean): LoadResult<List<Item>> {
        val currentCache = loadCache
        val configUrl = messagesController.miniAppHubUrl
            ?.takeIf { it.isNotEmpty() }
        if (configUrl == null || (!force && currentCache.url == configUrl && (!resolveInit || currentCache.isInitResolved))) {
            return LoadResult(
                result = configUrl?.let { currentCache.items } ?: emptyList(),
                fromCache = true,
            )
        }
        // A null from the fetch means an HTTP or parse failure. Without retry there is one
        // attempt; with retry, attempts repeat every 5 s until one parses.
        var loadResult: List<Item>? = null
        do {
            if (loadResult == null) {
                loadResult = load(configUrl, resolveInit)
            }
            if (loadResult == null && retry) {
                delay(5_000L)
            }
        } while (loadResult == null && retry)
        loadResult = loadResult.orEmpty()
        // A failed fetch is cached as an empty list for this URL, so non-forced calls then return
        // empty without fetching. An empty list counts as resolved, since it has no widgets to
        // load.
        loadCache = LoadCache(configUrl, loadResult, resolveInit || loadResult.isEmpty())
        return LoadResult(loadResult, false)
    }

    /**
     * Returns null on a non-success status, an error reading the body, or JSON without an "apps"
     * array. Cancellation is rethrown, and ensureActive stops a job cancelled during the request
     * before any parsing.
     */
    private suspend fun load(url: String, resolveInit: Boolean): List<Item>? = coroutineScope {
        val (data, responseUrl) = try {
            val resp = Http.request(url, Http.Body.Handler)
            if (!resp.isSuccess) {
                if (BuildVars.LOGS_ENABLED) {
                    FileLog.e("failed to load mini apps: ${resp.code} ${resp.reason}")
                }
                null to null
            } else {
                try {
                    resp.data.toString() to resp.url
                } catch (e: Exception) {
                    FileLog.e(e)
                    null to null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLog.e(e)
            null to null
        }
        ensureActive()
        data ?: return@coroutineScope null
        val apps = try {
            val root = JSONObject(data)
            root.getJSONArray("apps")
        } catch (e: Exception) {
            FileLog.e(e)
            return@coroutineScope null
        }
        // Relative URLs in entries resolve against the URL reported by the response, falling back
        // to the requested URL.
        val configUrl = RawUrl(responseUrl ?: url)
        // Each entry resolves in its own async child of this scope, so widget scripts run
        // concurrently. Awaiting in list order keeps the catalogue order, and null results are
        // dropped.
        apps.asIterable()
            .mapNotNull { (it as? JSONObject)?.let { async { resolveItem(it, configUrl, resolveInit) } } }
            .mapNotNull { it.await() }
    }

    class Item(
        val description: Description,
        val launcher: Launcher,
        val widget: WithReference<Widget>?,
    ) {
        class Launcher(
            val align: Align,
            val icons: Images?,
            val images: Images?,
            val background: Int,
        )
        class Images(val list: List<Image>) {
            /**
             * Picks the smallest image that meets both minimums, else the smallest meeting either,
             * else the largest overall. With 64, 128 and 256 square images, a 100x100 minimum
             * gives 128 and a 512x512 minimum gives 256. maxBy needs a non-empty list, which
             * images() guarantees.
             */
            fun select(minWidth: Int, minHeight: Int): Image {
                val inBounds = list.filter { it.width >= minWidth && it.height >= minHeight }
                val list = inBounds.ifEmpty { list.filter { it.width >= minWidth || it.height >= minHeight } }
                return list.minByOrNull { it.width * it.height } ?: this.list.maxBy { it.width * it.height }
            }
        }
        class Image(val url: String, val width: Int, val height: Int)
        class Widget(
            val message: String?,
            val height: Int,
            val priority: Int,
            val action: WithReference<String>?,
        )
        class WithReference<T : Any>(val reference: Reference, val value: T)
        enum class Align {
            LEFT, CENTER, RIGHT
        }
    }

    /**
     * Lets a Reference be paired with a value as reference + value.
     */
    private operator fun <T : Any> Reference.plus(other: T): WithReference<T> = WithReference(
        reference = this,
        value = other,
    )

    private fun JSONObject.extractImage(): Item.Image? {
        val url = optNonEmpty("src") ?: return null
        // A single "size" key serves as both width and height. With neither key present, the
        // dimension is 0.
        val width = if (has("width")) optInt("width") else optInt("size")
        val height = if (has("height")) optInt("height") else optInt("size")
        return Item.Image(url, width, height)
    }

    private fun JSONObject.extractReference(): Reference = Reference(
        url = optNonEmpty("url"),
        data = optNonEmpty("data"),
    )

    /**
     * Returns null when the init script reports an error or either timeout expires. Other
     * exceptions, including outer cancellation, propagate. A widget needs a positive height.
     * Priority defaults to Int.MAX_VALUE. The action is kept only for "open_url" with both a
     * payload and text.
     */
    suspend fun resolveWidget(url: ResolvedUrl): WithReference<Widget>? {
        val result = try {
            withTimeout(APP_INIT_LOAD_TIMEOUT) {
                // The lazy timer starts only from the page-finished hook. Its thrown InitException
                // fails the withTimeout scope. The finally block cancels the timer so it cannot
                // fire after a result arrives.
                val delayTimer = launch(start = CoroutineStart.LAZY) {
                    delay(APP_INIT_RUN_TIMEOUT)
                    throw InitException("Timeout")
                }
                try {
                    initWebView(url) { delayTimer.start() }
                } finally {
                    delayTimer.cancel()
                }
            }
        } catch (e: Exception) {
            // TimeoutCancellationException is a CancellationException. Matching it by type
            // separates this call's own timeout from cancellation of the caller, which is
            // rethrown.
            when (e) {
                is InitException, is TimeoutCancellationException -> FileLog.e(e)
                else -> throw e
            }
            return null
        }
        val widget = result.optJSONObject("widget") ?: return null
        return widget.extractReference() + widget.run {
            val message = optNonEmpty("greeting_message")
            val height = optInt("height").takeIf { it > 0 } ?: return null
            val priority = optInt("priority", Int.MAX_VALUE)

            val action = optJSONObject("call_to_action_button")?.run {
                if (optNonEmpty("action") != "open_url") return@run null
                val reference = optJSONObject("payload")?.extractReference() ?: return@run null
                val text = optNonEmpty("text") ?: return@run null
                reference + text
            }
            Widget(
                message = message,
                height = height,
                priority = priority,
                action = action,
            )
        }
    }

    class InitException(message: String) : Exception(message)

    /**
     * Loads a generated page that imports the script and calls initializeApp. The script's result
     * comes back through onInitialized, while load errors arrive through the web client. The
     * completed flag ensures only the first of these resumes the continuation.
     */
    private suspend fun initWebView(url: ResolvedUrl, startTimeout: () -> Unit): JSONObject = suspendCancellableCoroutine { continuation ->
        val completed = AtomicBoolean(false)
        val resume: (Result<JSONObject>) -> Unit = {
            if (!completed.getAndSet(true)) {
                continuation.resumeWith(it)
            }
        }
        val webView = WebView(ApplicationLoader.applicationContext)
        val webClient = WebClient(webView)
        MiniApp.configure(webView)
        webClient.onError { error ->
            resume(Result.failure(InitException(error)))
        }
        webClient.onPageFinish { startTimeout() }
        webView.addJavascriptInterface(
            object {
                @JavascriptInterface
                fun onInitialized(result: String?, error: String?) {
                    if (result == null) {
                        resume(Result.failure(InitException("Invalid result: $error")))
                        return
                    }
                    // A result that is not valid JSON becomes an empty object. resolveWidget then
                    // finds no "widget" key and returns null.
                    val json = runCatching { JSONObject(result) }.getOrNull() ?: JSONObject()
                    resume(Result.success(json))
                }
            },
            "tkaMiniAppLoader",
        )
        /**
         * The base URL is set to the script URL. The script URL is embedded as a JSON string
         * literal. The page accepts either module.exports or the ES module namespace, stringifies
         * what initializeApp resolves to, and passes any error as a string.
         */
        webView.loadDataWithBaseURL(
            url.value, """
                <script type="application/javascript">
                const module = {}
                Promise.resolve(null)
                    .then(() => import(${url.value.toJsonValue()}))
                    .then(m => (module.exports || m).initializeApp())
                    .then(JSON.stringify)
                    .then(r => tkaMiniAppLoader.onInitialized(r, null))
                    .catch(e => tkaMiniAppLoader.onInitialized(null, e.toString()))
                </script>
            """.trimIndent(),
            "text/html",
            "UTF-8",
            null,
        )
        // the web view lives until the calling job completes, whatever the outcome
        continuation.context.job.invokeOnCompletion { webClient.destroy() }
    }

    /**
     * Replaced as a whole after each fetch. load() reads it once into a local, so all its checks
     * use one consistent snapshot.
     */
    private class LoadCache(
        val url: String,
        val items: List<Item>,
        val isInitResolved: Boolean,
    )

    private class LoadResult<T>(
        val result: T,
        val fromCache: Boolean,
    )
}
