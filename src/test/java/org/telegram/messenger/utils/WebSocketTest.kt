/*
 * Exercises the WebSocket client against a local java_websocket server that binds an ephemeral
 * port. Each test runs the client inside onMain in this order: await the open, send text, then
 * read with receive. receive yields null after a normal close and throws CloseException for other
 * close codes. Connecting to a stopped server throws IOException.
 */
package org.telegram.messenger.utils

import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketTest {
    /**
     * Released by onStart; the init block waits on it for up to five seconds so tests don't
     * connect before the server listens.
     */
    private val started = CountDownLatch(1)

    /** Echoes text; "bye" closes normally, "fail" closes with code 4000. */
    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: org.java_websocket.WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: org.java_websocket.WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onError(conn: org.java_websocket.WebSocket?, ex: Exception) {}
        override fun onMessage(conn: org.java_websocket.WebSocket, message: String) = when (message) {
            "bye" -> conn.close(1000)
            "fail" -> conn.close(4000, "no")
            else -> conn.send("echo $message")
        }
    }.apply { start() }

    /**
     * A getter, because the port requested as 0 is known only after the server has bound it.
     */
    private val url get() = "ws://127.0.0.1:${server.port}/"

    init {
        started.await(5, TimeUnit.SECONDS)
    }

    @After
    fun stop() = server.stop(1000)

    @Test
    fun textGoesBothWaysUntilTheServerCloses() {
        val socket = WebSocket(url)
        val received = onMain {
            socket.await()
            socket.send("hi")
            val echo = socket.receive()
            socket.send("bye")
            // After "bye" the server closes with code 1000, so this second receive returns null
            // instead of a message.
            listOf(echo, socket.receive())
        }
        assertEquals(listOf("echo hi", null), received)
    }

    @Test
    fun aCloseCodeOrAFailedConnectionFailsTheReader() {
        val socket = WebSocket(url)
        val closed = assertThrows(WebSocket.CloseException::class.java) {
            onMain {
                socket.await()
                socket.send("fail")
                socket.receive()
            }
        }
        assertEquals("Code: 4000, reason: [no]", closed.message)
        // The port is kept before stopping, so the refused connection targets the address that
        // just closed.
        val port = server.port
        server.stop(1000)
        assertThrows(IOException::class.java) { onMain { WebSocket("ws://127.0.0.1:$port/").await() } }
    }
}
