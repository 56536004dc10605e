/*
 * Hosts a web-based mini app in a WebView and exchanges JSON-RPC 2.0 messages with it. start
 * either loads the target URL with launch parameters packed into the URL fragment, or hands the
 * view to a Target and applies the fragment once the page starts. Later data or theme changes
 * rewrite the fragment through location.replace and also push init-param:set notifications.
 * Incoming calls arrive through the tkaMiniAppProxy JavaScript interface and are launched on the
 * current scope. Each call is checked against the current page URL, dispatched to the
 * RemoteMethods registry and answered through tkaMiniApp.handleMessage in the page.
 */
package org.telegram.messenger

import android.annotation.SuppressLint
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.net.toUri
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.telegram.messenger.utils.optNonEmpty
import org.telegram.messenger.utils.toJsonValue

/**
 * Owns one WebView for its whole life; each start replaces description, targetState, sequence and
 * the coroutine scope.
 */
class MiniApp(private val webView: WebView) {
	/**
	 * One-shot holder of a window: attach hands the view over and clears the reference, so a
	 * second attach throws IllegalStateException.
	 */
	class Target(window: WebClient.Window) {
		private var window: WebClient.Window? = window

		fun attach(webView: WebView) {
			val window = window ?: throw IllegalStateException()
			this.window = null
			window.attach(webView)
		}

		/**
		 * Progress of a start with a Target: AWAIT_URL until the first load reports its URL, then
		 * AWAIT_START until that page starts and the launch fragment is pushed.
		 */
		internal enum class State {
			AWAIT_URL, AWAIT_START
		}
	}

	/**
	 * Wraps a URL string produced by RawUrl.resolve; equality compares the string, which
	 * tryApplyData relies on.
	 */
	@JvmInline
	value class ResolvedUrl(val value: String) {
		@Retention(AnnotationRetention.BINARY)
		annotation class Use

		@Retention(AnnotationRetention.BINARY)
		internal annotation class Resolve

		fun getRelativeUrl(url: String?): String? {
			val baseUrl = getRelativeBase()
			val targetUrl = RawUrl(value).resolve(url).value
			if (!targetUrl.startsWith(baseUrl)) {
				return null
			}
			return targetUrl.substring(baseUrl.length)
		}

		fun splitParams(): UrlParams {
			val uri = value.toUri()
			val encodedQuery = uri.encodedFragment ?: return UrlParams(this, mapOf())
			val updated = uri.buildUpon().fragment(null).build()
			val updatedUrl = ResolvedUrl(updated.toString())
			val query = Uri.Builder().encodedQuery(encodedQuery).build()
			val params = query.queryParameterNames.associateWithTo(linkedMapOf()) {
				query.getQueryParameter(it).orEmpty()
			}
			return UrlParams(updatedUrl, params)
		}

		fun getRelativeBase(): String {
			val uri = value.toUri()
			if (!uri.isHierarchical) {
				return value
			}
			val path = uri.path.orEmpty()
			val lastSlash = path.lastIndexOf('/')
			if (uri.query != null || uri.fragment != null || lastSlash != path.length - 1) {
				// A path with no slash, such as an empty one, becomes the root.
				val newPath = if (lastSlash >= 0) {
					path.substring(0, lastSlash + 1)
				} else {
					"/"
				}
				val updated = uri.buildUpon().path(newPath).query(null).fragment(null)
				return updated.build().toString()
			}
			return value
		}
	}

	class UrlParams(val url: ResolvedUrl, val params: Map<String, String>) {
		/**
		 * Builds the fragment passed to the page; the first value set for a key wins and later
		 * sets of that key are ignored.
		 */
		class Encoder {
			private val params = Uri.Builder()
			private val setKeys = mutableSetOf<String>()
			/**
			 * Cached encoded query; each accepted set clears it so toString rebuilds.
			 */
			private var currentValue: String? = null

			override fun toString(): String {
				return currentValue ?: build().also { currentValue = it }
			}

			private fun build(): String {
				return params.build().encodedQuery.orEmpty()
			}

			operator fun set(key: String, value: Any?) {
				if (!setKeys.add(key)) {
					return
				}
				// A null value is encoded as an empty string, so tkaData with no data still
				// appears as tkaData=.
				val stringValue = value?.toString().orEmpty()
				params.appendQueryParameter(key, stringValue)
				currentValue = null
			}
		}
	}

	/**
	 * Resolves relative URLs against a string that may not parse; every failure falls back to a
	 * usable value instead of throwing.
	 */
	@JvmInline
	value class RawUrl(private val value: String) {
		fun resolve(relative: String?): ResolvedUrl {
			// Strings that java.net.URL cannot parse, or that have no authority, are returned as
			// they are.
			val url = runCatching { URL(value) }.getOrElse {
				return ResolvedUrl(value)
			}
			val authority = url.authority
			if (authority.isNullOrEmpty()) {
				return ResolvedUrl(value)
			}
			// A relative URL that fails to parse is ignored and the base itself is used.
			val resolved = relative?.let {
				runCatching { URL(url, it) }.getOrNull()
			} ?: url

			val normalized = runCatching { resolved.toURI().normalize().toURL() }.getOrNull()
				?: return ResolvedUrl(resolved.toString())
			var update: String? = null
			@ResolvedUrl.Resolve val resolvedUrl = normalized.toString()
			val normalizedPath = normalized.path
			if (normalizedPath != null && normalizedPath.isEmpty()) {
				val normalizedAuthority = normalized.authority
				var authorityIndex = resolvedUrl.indexOf("//" + normalizedAuthority)
				if (authorityIndex >= 0) {
					authorityIndex += 2 + normalizedAuthority.length
					val authorityEnd = resolvedUrl.substring(0, authorityIndex)
					val restUrl = resolvedUrl.substring(authorityIndex)
					update = "$authorityEnd/$restUrl"
				}
			}
			return ResolvedUrl(update ?: resolvedUrl)
		}
	}

	/**
	 * Optional page URL and data string, carried in a deep link whose scheme comes from AppInfo
	 * and whose authority is miniapp.
	 */
	data class Reference(
		val url: String? = null,
		val data: String? = null
	) {
		fun toUri(id: String): Uri {
			val builder = Uri.Builder().scheme(AppInfo.urlScheme).authority(AUTHORITY)
			builder.appendQueryParameter(QUERY_ID, id)
			url?.let { builder.appendQueryParameter(QUERY_URL, it) }
			data?.let { builder.appendQueryParameter(QUERY_DATA, it) }
			return builder.build()
		}

		companion object {
			const val AUTHORITY = "miniapp"

			private const val QUERY_ID = "id"
			private const val QUERY_URL = "url"
			private const val QUERY_DATA = "data"

			fun getId(uri: Uri): String? {
				return uri.getQueryParameter(QUERY_ID)
			}

			fun getReference(uri: Uri): Reference {
				return Reference(
					uri.getQueryParameter(QUERY_URL),
					uri.getQueryParameter(QUERY_DATA)
				)
			}
		}
	}

	/**
	 * Identity of an app plus its Reference; targetUrl is baseUrl resolved against reference.url
	 * and is cached per instance.
	 */
	class Description private constructor(
		val id: String,
		val name: String,
		val baseUrl: ResolvedUrl,
		val initParams: Map<String, String>,
		val reference: Reference,
		resolvedUrl : ResolvedUrl?
	) {
		/**
		 * The target URL is left to be resolved later, except when reference.url is absent, where
		 * it is baseUrl.
		 */
		constructor(
			id: String,
			name: String,
			baseUrl: ResolvedUrl,
			initParams: Map<String, String>,
			reference: Reference? = null
		) : this(id, name, baseUrl, initParams, reference ?: Reference(), null)

		// Resolved lazily by targetUrl when not known in advance
		private var cachedTargetUrl: ResolvedUrl? = resolvedUrl ?: if (isSameTarget(null)) {
			baseUrl
		} else {
			null
		}

		/**
		 * Null and empty URLs count as the same target, so Reference(url = "") also maps to
		 * baseUrl.
		 */
		private fun isSameTarget(url: String?): Boolean {
			return (reference.url ?: "") == (url ?: "")
		}

		@ResolvedUrl.Use
		val targetUrl: ResolvedUrl
			get() = cachedTargetUrl ?: RawUrl(baseUrl.value).resolve(reference.url).also {
				cachedTargetUrl = it
			}

		/**
		 * Returns this for an equal reference, otherwise a copy that keeps the cached target only
		 * when the URL is unchanged, so a data-only change never re-resolves.
		 */
		fun withReference(reference: Reference): Description {
			if (this.reference == reference) {
				return this
			}
			val targetUrl = if (isSameTarget(reference.url)) {
				cachedTargetUrl
			} else {
				null
			}
			return Description(id, name, baseUrl, initParams, reference, targetUrl)
		}
	}

	/**
	 * Color slots indexed by Key ordinal, all 0 until set; updateTheme reads every key and sends
	 * its low 24 bits.
	 */
	class Theme {
		enum class Key {
			BG_COLOR,
			SECONDARY_BG_COLOR,
			TEXT_COLOR,
			HINT_COLOR,
			BUTTON_COLOR,
			BUTTON_TEXT_COLOR
		}

		var isDark = false

		private val values = IntArray(Key.entries.size)

		operator fun get(color: Key): Int {
			return values[color.ordinal]
		}

		operator fun set(color: Key, value: Int) {
			values[color.ordinal] = value
		}
	}

	/**
	 * Error returned to the page as a JSON-RPC error object; the factory codes are the JSON-RPC
	 * 2.0 codes for server error, invalid request, method not found and invalid params.
	 */
	class CallException(
		val code: Int,
		message: String
	) : Exception(message) {
		/**
		 * Every constructor call passes a non-null message, so the override can assert it.
		 */
		override val message: String
			get() = super.message!!

		companion object {
			fun unknown(message: String): CallException {
				return CallException(-32000, message)
			}

			fun request(message: String): CallException {
				return CallException(-32600, message)
			}

			fun method(message: String): CallException {
				return CallException(-32601, message)
			}

			fun invalid(message: String): CallException {
				return CallException(-32602, message)
			}
		}
	}

	/**
	 * Receiver for call blocks: each Namespace("name") { ... } inside appends one call without id
	 * to the batch.
	 */
	@JvmInline
	value class CallScope(private val batch: JSONArray) {
		inline operator fun Namespace.invoke(
			name: String,
			block: JSONObject.() -> Unit = {}
		) {
			invoke(name, JSONObject().apply(block))
		}

		/**
		 * Example: Methods.InitParam("set") { put("key", "tkaData") } appends
		 * {"jsonrpc":"2.0","method":"init-param:set","params":{"key":"tkaData"}}; here
		 * checkAndUpdateCall only stamps the jsonrpc field and its result is ignored.
		 */
		operator fun Namespace.invoke(name: String, params: JSONObject) {
			val method = "${this.name}:$name"
			batch.put(JSONObject().apply {
				checkAndUpdateCall(this)
				put("method", method)
				put("params", params)
			})
		}
	}

	/**
	 * Parameter types for the methods below; the extract functions throw CallException.invalid,
	 * which handleCall returns to the page as error -32602.
	 */
	object Entity {
		data class ScheduledNotification(
			val id: String,
			val content: Content,
			val trigger: Trigger
		) {
			fun encode(): JSONObject {
				return JSONObject().also {
					it.put("id", id)
					it.put("content", content.encode())
					it.put("trigger", trigger.encode())
				}
			}

			companion object {
				/**
				 * With requestId true a missing id is replaced by a random UUID, otherwise it is
				 * an error; content and trigger objects are both required.
				 */
				fun extract(notification: JSONObject, requestId: Boolean): ScheduledNotification {
					val id = notification.optNonEmpty("id") ?: run {
						if (!requestId) {
							throw CallException.invalid("Invalid id")
						}
						UUID.randomUUID().toString()
					}
					val content = notification.optJSONObject("content")?.let {
						Content.extract(it)
					} ?: throw CallException.invalid("Invalid content")
					val trigger = notification.optJSONObject("trigger")?.let {
						Trigger.extract(it)
					} ?: throw CallException.invalid("Invalid trigger")
					return ScheduledNotification(
						id = id,
						content = content,
						trigger = trigger
					)
				}
			}

			data class Content(
				val title: String,
				val body: String,
				val reference: Reference,
				val sound: String?
			) {
				/**
				 * url, data and sound are written only when present, matching the optional fields
				 * extract reads.
				 */
				fun encode(): JSONObject {
					return JSONObject().also {
						it.put("title", title)
						it.put("body", body)
						reference.url?.let { url ->
							it.put("url", url)
						}
						reference.data?.let { data ->
							it.put("data", data)
						}
						sound?.let { sound ->
							it.put("sound", sound)
						}
					}
				}

				companion object {
					/**
					 * Title and body are required; url and data are folded into a Reference, the
					 * same pair a miniapp deep link carries.
					 */
					fun extract(content: JSONObject): Content {
						return Content(
							title = content.optNonEmpty("title") ?: throw CallException.invalid("Invalid title"),
							body = content.optNonEmpty("body") ?: throw CallException.invalid("Invalid body"),
							reference = Reference(
								url = content.optNonEmpty("url"),
								data = content.optNonEmpty("data")
							),
							sound = content.optNonEmpty("sound")
						)
					}
				}
			}

			data class Trigger(
				val date: Long
			) {
				fun encode(): JSONObject {
					return JSONObject().also {
						it.put("date", date)
					}
				}

				companion object {
					fun extract(trigger: JSONObject): Trigger {
						// optLong gives 0 for a missing or non-numeric date, so those fail the
						// positive check along with negative values.
						val date = trigger.optLong("date").takeIf { it > 0 }
							?: throw CallException.invalid("Invalid date")
						return Trigger(
							date = date
						)
					}
				}
			}
		}

		/**
		 * Maps the hyphenated names used in calls to constants; an unknown or null name is an
		 * invalid-params error.
		 */
		enum class Gesture(private val apiName: String) {
			MOVE_TOP_TO_BOTTOM("move-top-to-bottom"),
			MOVE_BOTTOM_TO_TOP("move-bottom-to-top"),
			MOVE_LEFT_TO_RIGHT("move-left-to-right"),
			MOVE_RIGHT_TO_LEFT("move-right-to-left");

			companion object {
				@Throws(CallException::class)
				fun extract(gesture: String?): Gesture {
					return entries.find {
						it.apiName == gesture
					} ?: throw CallException.invalid("Invalid gesture: $gesture")
				}
			}
		}
	}

	/**
	 * Namespaces registered in methods; each method entry binds a call name to a functional
	 * interface and an invocation object. cancel-all, reset-all and set share the SetAll signature
	 * and differ only in their invocation.
	 */
	object Methods {
		object Gesture : Namespace(
			name = "gesture",
			version = 1,
			builder = {
				method(
					name = "set",
					callClass = Set::class.java,
					invocation = MiniAppMethodsGestureSet
				)
			}
		) {
			fun interface Set : RemoteMethods.Call {
				operator fun invoke(gesture: MiniApp.Entity.Gesture, state: Boolean)
			}
		}

		/**
		 * Declares no callable methods; the host uses this name to send init-param:set to the
		 * page.
		 */
		object InitParam : Namespace(
			name = "init-param",
			version = 1
		)

		object Navigation : Namespace(
			name = "navigation",
			version = 1,
			builder = {
				method(
					name = "close",
					callClass = Close::class.java,
					invocation = MiniAppMethodsNavigationClose
				)
			}
		) {
			fun interface Close : RemoteMethods.Call {
				operator fun invoke()
			}
		}

		object Platform : Namespace(
			name = "platform",
			version = 1
		)

		object ScheduledNotification : Namespace(
			name = "scheduled-notification",
			version = 1,
			builder = {
				method(
					name = "cancel",
					callClass = Cancel::class.java,
					invocation = MiniAppMethodsScheduledNotificationCancel
				)
				method(
					name = "cancel-all",
					callClass = SetAll::class.java,
					invocation = MiniAppMethodsScheduledNotificationCancelAll
				)
				method(
					name = "check-permission",
					callClass = CheckPermission::class.java,
					invocation = MiniAppMethodsScheduledNotificationCheckPermission
				)
				method(
					name = "get-all",
					callClass = GetAll::class.java,
					invocation = MiniAppMethodsScheduledNotificationGetAll
				)
				method(
					name = "reset-all",
					callClass = SetAll::class.java,
					invocation = MiniAppMethodsScheduledNotificationResetAll
				)
				method(
					name = "set",
					callClass = SetAll::class.java,
					invocation = MiniAppMethodsScheduledNotificationSet
				)
			}
		) {
			fun interface Cancel : RemoteMethods.Call {
				suspend operator fun invoke(id: String)
			}
			fun interface SetAll : RemoteMethods.Call {
				suspend operator fun invoke(reset: Boolean, notifications: List<MiniApp.Entity.ScheduledNotification>)
			}
			fun interface GetAll : RemoteMethods.Call {
				suspend operator fun invoke(): List<MiniApp.Entity.ScheduledNotification>
			}
			fun interface CheckPermission : RemoteMethods.Call {
				suspend operator fun invoke(requestIfMissing: Boolean): Boolean
			}
		}
	}

	/**
	 * Binds RemoteMethods namespaces to JSONObject params, so every registered method receives the
	 * params object of a call.
	 */
	open class Namespace(
		name: String,
		version: Int,
		builder: RemoteMethods.Namespace.Builder<JSONObject>? = null
	) : RemoteMethods.Namespace<JSONObject>(
		name = name,
		version = version,
		builder = builder
	)

	/**
	 * Answers a page permission request with the granted subset; with no handler set, onPermission
	 * grants nothing.
	 */
	interface PermissionHandler {
		suspend fun checkRequest(request: Set<WebClient.Permission>): Set<WebClient.Permission>
	}

	val webClient: WebClient

	/**
	 * Registry handleCall dispatches into by namespace and method name; its implemented namespaces
	 * are advertised in tkaFeatures.
	 */
	val methods = RemoteMethods<JSONObject>().also {
		it += Methods.Gesture
		it += Methods.InitParam
		it += Methods.Navigation
		it += Methods.Platform
		it += Methods.ScheduledNotification
	}

	var description: Description? = null
		private set
	/**
	 * Non-null only while a Target start is waiting for its page.
	 */
	private var targetState: Target.State? = null
	/**
	 * Sent as tkaSequence; start sets it to 1 and each update sends it and then increments it.
	 */
	private var sequence = 0
	/**
	 * Replaced on each start and read by Proxy from the JavaScript bridge thread, hence volatile.
	 */
	@Volatile
	private var scope = MainScope()
	private val webContext = WebContext.from(webView)

	/**
	 * Last theme values applied, compared in updateTheme to skip no-op changes and sent by every
	 * update.
	 */
	private var isDark = false
	private var colors = mapOf<String, String>()

	var permissionHandler: PermissionHandler? = null

	init {
		configure(webView)
		webClient = WebClient(webView)

		// Exposes Proxy to page scripts; handleCalls still checks the current URL before acting on
		// a message.
		webView.addJavascriptInterface(Proxy(), "tkaMiniAppProxy")
		// On the first load after a Target attach, the loaded URL becomes reference.url and the
		// state advances to waiting for page start.
		webClient.onLoad { url ->
			if (targetState == Target.State.AWAIT_URL) {
				targetState = Target.State.AWAIT_START
				val current = description!!
				description = current.withReference(
					current.reference.copy(url = url)
				)
			}
			false
		}
		// The Target path never calls update(true), so the launch fragment is pushed here once the
		// page starts.
		webClient.onPageStart {
			if (targetState == Target.State.AWAIT_START) {
				targetState = null
				update(false)
			}
		}
		// Set after an error on the app's page so onPageVisible keeps the view hidden until the
		// retry clears it.
		var pageError = false
		val retryLoad = Runnable {
			pageError = false
			webView.reload()
		}
		// Errors while the view shows a page outside the current app are ignored; otherwise the
		// view is hidden and reloaded after 5 seconds.
		webClient.onError {
			if (isViewCurrentMiniApp()) {
				pageError = true
				webView.visibility = View.INVISIBLE
				webView.postDelayed(retryLoad, 5000)
			}
		}
		webClient.onPageVisible {
			if (!pageError) {
				webView.visibility = View.VISIBLE
			}
		}
		webClient.onPermission { request ->
			permissionHandler?.checkRequest(request.permissions) ?: emptySet()
		}
	}

	/**
	 * Applies only new data to a running app with the same id and target URL, returning false when
	 * a fresh start is needed. Equal data returns true with no work; otherwise the fragment is
	 * rewritten and an init-param:set for tkaData is sent.
	 */
	fun tryApplyData(fromDescription: Description): Boolean {
		val current = this.description ?: return false
		if (current.id != fromDescription.id) {
			return false
		}
		if (current.targetUrl != fromDescription.targetUrl) {
			return false
		}
		val data = fromDescription.reference.data
		if (current.reference.data == data) {
			return true
		}
		this.description = current.withReference(
			current.reference.copy(data = data)
		)
		if (targetState != null) {
			// Ignore event if the app will be reloaded anyway
			return true
		}
		update(false)
		call {
			Methods.InitParam("set") {
				put("key", "tkaData")
				// Absent data is sent as JSON null here, while the fragment carries an empty
				// string.
				put("value", data ?: JSONObject.NULL)
			}
		}
		return true
	}

	fun updateTheme(theme: Theme) {
		val colors: Map<String, String> = buildMap(Theme.Key.entries.size) {
			for (key in Theme.Key.entries) {
				// Key names become lowercase with hyphens and colors drop the alpha byte: BG_COLOR
				// set to 0xFF112233 gives bg-color to #112233.
				put(key.name.lowercase().replace('_', '-'), "#%06x".format(theme[key] and 0xFFFFFF))
			}
		}
		val isDarkChanged = isDark != theme.isDark
		val isColorsUnchanged = this.colors == colors
		// Nothing is applied or sent when neither dark mode nor any color changed.
		if (!isDarkChanged && isColorsUnchanged) {
			return
		}
		this.isDark = theme.isDark
		this.colors = colors
		// webContext may be null, in which case only the page is told about dark mode.
		if (isDarkChanged) {
			webContext?.setDark(theme.isDark)
		}
		// Before any start there is no fragment to rewrite; the values are kept for the first
		// update.
		if (description != null) {
			update(false)
		}
		// Sends zero, one or two notifications in one batch; an empty batch is dropped by call.
		call {
			if (isDarkChanged) {
				Methods.InitParam("set") {
					put("key", "tkaThemeDark")
					put("value", theme.isDark)
				}
			}
			if (!isColorsUnchanged) {
				Methods.InitParam("set") {
					put("key", "tkaThemeParams")
					put("value", JSONObject(colors))
				}
			}
		}
	}

	/**
	 * Builds the launch fragment from id, data, features, theme and initParams. load true
	 * navigates to targetUrl with it; false swaps only the hash through location.replace, which
	 * changes no history entry and does not reload the page.
	 */
	private fun update(load: Boolean) {
		// Every caller ensures a description: start sets it first, and the others check it or
		// targetState.
		val description = this.description!!
		val params = UrlParams.Encoder()
		params["tkaJsonRpc"] = true
		params["tkaPlatform"] = "android"
		params["tkaSequence"] = sequence++
		params["tkaBundleId"] = description.id
		params["tkaData"] = description.reference.data
		// Advertises each implemented namespace with its version, such as {"gesture":1}.
		params["tkaFeatures"] = JSONObject().also {
			for (namespace in methods.implemented) {
				it.put(namespace.name, namespace.version)
			}
		}
		params["tkaThemeDark"] = isDark
		params["tkaThemeParams"] = JSONObject(colors)
		// Set after the tka keys, so an init param with one of those names is dropped by Encoder.
		for ((key, value) in description.initParams) {
			params[key] = value
		}

		if (load) {
			webView.loadUrl(
				description.targetUrl.value.toUri().buildUpon()
					.encodedFragment(params.toString())
					.build()
					.toString()
			)
		} else {
			webView.evaluateJavascript(
				"location.replace(" + ("#$params").toJsonValue() + ")",
				null
			)
		}
	}

	private fun isViewCurrentMiniApp(): Boolean {
		return isCurrentMiniApp(webView.url)
	}

	private fun isCurrentMiniApp(url: String?): Boolean {
		return description?.let {
			isMiniApp(it, url)
		} ?: false
	}

	/**
	 * A URL belongs to the app when it resolves under the relative base of baseUrl; null or empty
	 * URLs never do.
	 */
	private fun isMiniApp(description: Description, url: String?): Boolean {
		return if (url.isNullOrEmpty()) {
			false
		} else {
			description.baseUrl.getRelativeUrl(url) != null
		}
	}

	/**
	 * Cancels pending call handling before releasing the web client.
	 */
	fun destroy() {
		scope.cancel()
		webClient.destroy()
	}

	/**
	 * Resets per-app state. With a Target the view goes to the target and the fragment follows
	 * once its page starts; otherwise targetUrl is loaded directly with params.
	 */
	fun start(description: Description, target: Target?) {
		this.description = description
		scope.cancel()
		scope = MainScope()
		sequence = 1
		if (target != null) {
			targetState = Target.State.AWAIT_URL
			target.attach(webView)
		} else {
			targetState = null
			update(true)
		}
	}

	/**
	 * Collects the block's calls into one JSON array sent as a single message.
	 */
	inline fun call(block: CallScope.() -> Unit) {
		val batch = JSONArray()
		CallScope(batch).block()
		call(batch)
	}

	/**
	 * An empty batch sends nothing.
	 */
	fun call(batch: JSONArray) {
		if (batch.length() > 0) {
			sendCall(batch.toString())
		}
	}

	// Returns true if a response has to be sent back for this call
	private suspend fun handleCall(call: JSONObject): Boolean {
		// Calls without id are JSON-RPC notifications and get a reply only on error.
		val hasId = call.has("id")

		val result: Any? = run {
			// A call lacking jsonrpc 2.0 is rejected, and the check writes 2.0 into it so the
			// reply carries it; an empty object therefore yields
			// {"jsonrpc":"2.0","id":null,"error":{"code":-32600,...}}.
			if (checkAndUpdateCall(call)) {
				return@run CallException.request("Invalid request")
			}
			val methodName = call.optNonEmpty("method") ?: return@run CallException.request("Method not specified")
			val namespace: String
			val method: String
			// The last colon splits namespace from method: scheduled-notification:cancel-all gives
			// scheduled-notification and cancel-all; a name with no colon uses the empty
			// namespace.
			val namespaceEnd = methodName.lastIndexOf(':')
			if (namespaceEnd < 0) {
				namespace = ""
				method = methodName
			} else {
				namespace = methodName.substring(0, namespaceEnd)
				method = methodName.substring(namespaceEnd + 1)
			}
			try {
				// Missing params become an empty object; every exception becomes a CallException
				// value, so one failing call does not stop the rest of a batch.
				methods(namespace, method, call.optJSONObject("params") ?: JSONObject())
			} catch (e: CallException) {
				e
			} catch (e: RemoteMethods.NotRegisteredException) {
				CallException.method("Method is not defined")
			} catch (e: RemoteMethods.NotImplementedException) {
				CallException.method("Method is not implemented")
			} catch (e: Exception) {
				FileLog.e(e)
				CallException.unknown("Unknown error")
			}
		}
		if (!hasId && result !is CallException) {
			return false
		}
		// The request object is reused as the reply: method and params go, jsonrpc and id stay.
		call.remove("method")
		call.remove("params")
		if (!hasId) {
			call.put("id", JSONObject.NULL)
		}
		if (result is CallException) {
			call.put("error", JSONObject().also {
				it.put("code", result.code)
				it.put("message", result.message)
			})
		} else {
			// Methods returning Unit or null reply true, so every success reply has a result.
			call.put("result", when (result) {
				is Unit, null -> {
					true
				}
				else -> {
					result
				}
			})
		}
		return true
	}

	/**
	 * Messages are dropped unless the view shows an http or https page under the app's base. The
	 * text is parsed off the main thread; a single object gets a single reply, an array gets an
	 * array of the replies needed.
	 */
	internal suspend fun handleCalls(call: String) {
		val url = try {
			webView.url
		} catch (e: Exception) {
			FileLog.e(e)
			return
		}
		if (url == null || !isCurrentMiniApp(url)) {
			return
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return
		}
		val calls = withContext(Dispatchers.IO) {
			try {
				JSONTokener(call).nextValue()
			} catch (e: JSONException) {
				FileLog.e(e)
				null
			}
		} ?: return
		val result: Any? = when (calls) {
			is JSONObject -> {
				calls.takeIf {
					handleCall(it)
				}
			}
			is JSONArray -> {
				JSONArray().also { result ->
					for (i in 0..<calls.length()) {
						// Non-object entries become empty objects and so produce an
						// invalid-request error with null id.
						val call = calls.optJSONObject(i) ?: JSONObject()
						if (handleCall(call)) {
							result.put(call)
						}
					}
				}
			}
			else -> {
				// Other JSON values, such as a bare string, get no reply.
				null
			}
		}
		if (result != null) {
			val serialized = withContext(Dispatchers.IO) {
				result.toString()
			}
			sendCall(serialized)
		}
	}

	/**
	 * Rechecks that the view still shows the app before handing the JSON to the page's
	 * tkaMiniApp.handleMessage.
	 */
	private fun sendCall(call: String) {
		if (!isViewCurrentMiniApp()) {
			return
		}
		try {
			webView.evaluateJavascript("tkaMiniApp.handleMessage($call)", null)
		} catch (e: Exception) {
			FileLog.e(e)
		}
	}

	private inner class Proxy {
		/**
		 * Called from page script; null messages are dropped and the rest launched on the current
		 * scope, so work queued before a new start is cancelled with the old scope.
		 */
		@SuppressLint("KotlinJavascriptInterface")
		@JavascriptInterface
		fun handleMessage(call: String?) {
			call ?: return
			scope.launch {
				handleCalls(call)
			}
		}
	}

	companion object {
		const val PREFIX = "tka"

		/**
		 * Enables script and DOM storage, allows mixed content in compatibility mode and accepts
		 * third-party cookies; init calls it before adding the interface.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		fun configure(webView: WebView) {
			webView.settings.javaScriptEnabled = true
			webView.settings.domStorageEnabled = true
			webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
		}

		/**
		 * Returns true when jsonrpc is not 2.0 and then writes 2.0 into the object; CallScope uses
		 * it to stamp outgoing calls and handleCall to reject incoming ones.
		 */
		private fun checkAndUpdateCall(call: JSONObject): Boolean {
			if (call.optNonEmpty("jsonrpc") != "2.0") {
				call.put("jsonrpc", "2.0")
				return true
			}
			return false
		}
	}
}
