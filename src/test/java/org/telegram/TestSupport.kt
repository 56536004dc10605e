/*
 * Holds helpers shared by the Robolectric tests. LocalServer serves fixed responses on a loopback
 * port and records request paths. idleUntil alternates main-looper runs with real sleeps until a
 * condition holds. playPage pushes a message into a WebView's JavaScript interface and waits for
 * the script the app evaluates in reply.
 */
package org.telegram

import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/** A web server on this machine that serves pages, JSON and scripts to the app under test. */
class LocalServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, read back later in url(). Backlog 0 means the
     * system default, and the server starts when constructed.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    /**
     * Appended from the server's handler threads, hence the lock on every write.
     */
    val requests = mutableListOf<String>()

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, type: String = "text/html", status: Int = 200, body: () -> ByteArray) {
        // HttpServer contexts match by path prefix, so serve("/app/", …) also answers
        // /app/index.html.
        server.createContext(path) { exchange ->
            synchronized(requests) { requests += exchange.requestURI.toString() }
            // body is called once per request, so every request gets freshly produced bytes.
            val bytes = body()
            exchange.responseHeaders.add("Content-Type", type)
            // The length is taken from the actual bytes, so the response carries an exact
            // Content-Length.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    /**
     * Kotlin's toByteArray encodes in UTF-8.
     */
    fun serve(path: String, text: String, type: String = "text/html") = serve(path, type) { text.toByteArray() }

    /**
     * A delay of 0 stops the server without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** Runs the main looper until [done] holds, giving background threads time to post their work. */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    // done is checked before the timeout, so it is always tried at least once. With the defaults
    // that is at most about 500 rounds of 10 ms before check throws IllegalStateException("timed
    // out").
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The real sleep lets background threads finish and post their results to the main looper
        // before it runs again.
        Thread.sleep(10)
    }
}

/**
 * Plays a page's script: sends [message] through the JavaScript interface [name], as the page would,
 * and returns the next script that the app evaluates in the view.
 */
fun WebView.playPage(message: String, name: String = "tkaMiniAppProxy"): String {
    val shadow = shadowOf(this)
    val before = shadow.lastEvaluatedJavascript
    val proxy = shadow.getJavascriptInterface(name)
    // handleMessage is private, so it is called by reflection with the same string a page's script
    // would pass.
    proxy.javaClass.getDeclaredMethod("handleMessage", String::class.java).apply { isAccessible = true }.invoke(proxy, message)
    // Compared by identity, so a reply with the same text as the previous script still counts as a
    // new evaluation.
    idleUntil { shadow.lastEvaluatedJavascript !== before }
    return shadow.lastEvaluatedJavascript
}
