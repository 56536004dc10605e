/*
 * Adapts a callback-driven WebSocket client to coroutines. A coroutine started at construction
 * opens a Connection and forwards each string from writeChannel to the socket. The socket
 * callbacks turn connect, text and close into Event values and push them into readChannel, which
 * receive and await consume. Closing writeChannel, with or without a cause, ends the forwarding
 * loop. That disconnects the socket and closes readChannel, so a cause reaches readers as a thrown
 * exception.
 */
package org.telegram.messenger.utils

import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketCloseCode
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

class WebSocket(url: String) : AutoCloseable {
    /**
     * Both channels are created without a buffer, so each event or text is handed over only when
     * the other side is ready to take it.
     */
    private val readChannel = Channel<Event>()
    private val writeChannel = Channel<String>()

    init {
        GlobalMainScope.launch {
            Connection(url) {
                // Runs on the socket library's callback thread and blocks it until a reader takes
                // the event; once readChannel is closed, the send result is ignored.
                readChannel.trySendBlocking(it)
            }.use { socket ->
                try {
                    for (text in writeChannel) {
                        socket.send(text)
                    }
                } catch (ex: Throwable) {
                    // Closing with ex makes later receiveOrNull calls on readChannel throw ex; the
                    // close in finally then has no effect because the channel is already closed.
                    readChannel.close(ex)
                } finally {
                    readChannel.close()
                }
            }
        }
    }

    suspend fun receive(): String? {
        // Connected events are skipped by recursing, so only text, or null after a close, is
        // returned.
        return when (val event = readChannel.receiveOrNull() ?: return null) {
            is Event.Text -> event.value
            is Event.Connected -> receive()
            is Event.Close -> {
                handleClose(event)
                null
            }
        }
    }

    /**
     * Expects the first event to be Connected; a Text arriving first throws IllegalStateException.
     */
    suspend fun await() {
        when (val event = readChannel.receiveOrNull()) {
            null -> { /* closed ok */ }
            is Event.Connected -> { /* opened ok */ }
            is Event.Text -> throw IllegalStateException()
            is Event.Close -> handleClose(event)
        }
    }

    private suspend fun handleClose(closeEvent: Event.Close) {
        close(closeEvent.cause)
        // If the close had a cause, the forwarding loop rethrows it and closes readChannel with
        // it, so this receiveOrNull throws that cause; without a cause the loop ends and this
        // returns null.
        while (readChannel.receiveOrNull() != null) {
            // drain the remaining events until the read channel is closed
        }
    }

    /** @throws IOException */
    suspend fun send(text: String) {
        // Suspends until the forwarding loop takes the text; after close, it throws the close
        // cause.
        writeChannel.send(text)
    }

    override fun close() = close(null)

    fun close(ex: Throwable?) {
        writeChannel.close(ex)
    }

    private sealed interface Event {
        object Connected: Event

        class Text(
            val value: String
        ): Event

        class Close(
            val cause: Throwable?
        ): Event
    }

    private class Connection(
        url: String,
        private val onEvent: (Event) -> Unit
    ): WebSocketAdapter(), AutoCloseable {
        /**
         * Connecting runs on the IO dispatcher so construction does not block, and connect
         * failures arrive as Close events instead of being thrown.
         */
        private val webSocket = factory.createSocket(url).apply {
            addListener(this@Connection)

            GlobalMainScope.launch(Dispatchers.IO) {
                try {
                    connect()
                } catch (ex: WebSocketException) {
                    onEvent(Event.Close(ex.toIOException()))
                } catch (ex: Throwable) {
                    onEvent(Event.Close(ex))
                }
            }
        }

        fun send(text: String) {
            webSocket.sendText(text)
        }

        override fun close() {
            webSocket.disconnect()
        }

        /**
         * Walks the cause chain: a WebSocketException caused by an IOException returns that
         * IOException; if no IOException is found, the exception is wrapped.
         */
        private fun WebSocketException.toIOException(): IOException {
            var e: Throwable? = this

            while (e != null) {
                if (e is IOException) return e
                e = e.cause
            }

            return IOException(this)
        }

        override fun onConnected(webSocket: com.neovisionaries.ws.client.WebSocket, headers: Map<String?, List<String?>?>?) {
            onEvent(Event.Connected)
        }

        override fun onDisconnected(ws: com.neovisionaries.ws.client.WebSocket?, serverCloseFrame: WebSocketFrame?,
                                    clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
            val ex =
                if (closedByServer && serverCloseFrame != null) {
                    // Only codes other than NORMAL, NONE and ABNORMAL become errors; for example,
                    // code 1011 with reason "x" gives the message "Code: 1011, reason: [x]".
                    when (val code = serverCloseFrame.closeCode) {
                        WebSocketCloseCode.NORMAL -> {
                            // The normal case.
                            // Regular closure, fulfilling the purpose for which it was created.
                            null
                        }
                        WebSocketCloseCode.NONE -> {
                            // The case where a close control frame does not appear in a received close frame.
                            null
                        }
                        WebSocketCloseCode.ABNORMAL -> {
                            // The case where a close control frame is never sent and the connection is closed.
                            null
                        }
                        else -> {
                            CloseException(code, serverCloseFrame.closeReason ?: "")
                        }
                    }
                } else {
                    // Closed by the client, or the server sent no close frame.
                    null
                }
            onEvent(Event.Close(ex))
        }

        override fun onTextMessage(webSocket: com.neovisionaries.ws.client.WebSocket, text: String) {
            onEvent(Event.Text(text))
        }

        override fun onError(webSocket: com.neovisionaries.ws.client.WebSocket, cause: WebSocketException?) {
            onEvent(Event.Close(cause?.toIOException()))
        }
    }

    class CloseException(code: Int, reason: String) : IOException("Code: $code, reason: [$reason]")

    private companion object {
        val factory = WebSocketFactory().apply {
            // Both timeouts are in milliseconds, so each is 10 seconds.
            connectionTimeout = 10 * 1000
            socketTimeout = 10 * 1000
        }
    }
}
