/*
 * Each sent request gets a token from a shared counter, and its delegate goes into a pending map.
 * The work runs later on one shared dispatch queue. The queue asks Server for the answer and hands
 * it to the delegate only if the token is still pending. Cancelling only removes the token, so an
 * answer that comes back afterwards is dropped.
 */
package org.telegram.tgnet

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.telegram.messenger.BaseController
import org.telegram.messenger.ControllerCompanion
import org.telegram.messenger.Utilities

/**
 * Sends requests to the server and hands each answer to the request's delegate, on the
 * connection's background thread.
 */
class ConnectionsManager(account: Int) : BaseController(account) {
    companion object : ControllerCompanion<ConnectionsManager>(::ConnectionsManager) {
        const val FileTypePhoto = 0x01000000
        const val FileTypeVideo = 0x02000000
        const val FileTypeFile = 0x03000000

        /**
         * Shared by every account's instance, so no two instances hand out the same token. The
         * first token is 1.
         */
        private val lastToken = AtomicInteger()
        /**
         * One queue shared by every instance; every request's work is posted here.
         */
        private val connection = Utilities.DispatchQueue("connection")
    }

    fun interface RequestDelegate {
        fun run(response: TLObject?, error: TLRPC.TL_error?)
    }

    /** Requests sent and neither answered nor cancelled yet, by token. */
    private val pending = ConcurrentHashMap<Int, RequestDelegate>()

    /**
     * Returns the request's token, which cancelRequest takes. The server's answer is either a
     * response or an error; a request the server fails on gets an error with the failure's message.
     */
    fun sendRequest(request: TLObject, delegate: RequestDelegate, flags: Int): Int {
        val token = lastToken.incrementAndGet()
        // Registered before posting, so the queued work finds it unless cancelRequest runs in
        // between.
        pending[token] = delegate
        connection.postRunnable {
            // A request cancelled while it waited in the queue never reaches Server.
            if (!pending.containsKey(token)) {
                return@postRunnable
            }
            val answer = try {
                Server.answer(request)
            } catch (e: Exception) {
                // An exception with no message becomes an error whose text is "INTERNAL".
                TLRPC.TL_error().apply { text = e.message ?: "INTERNAL" }
            }
            // Removing instead of reading means a cancel during Server.answer still wins, and a
            // delegate runs at most once per token.
            val delegate = pending.remove(token) ?: return@postRunnable
            if (answer is TLRPC.TL_error) {
                delegate.run(null, answer)
            } else {
                delegate.run(answer, null)
            }
        }
        return token
    }

    /** The request's answer is dropped; the server, having nothing to undo, isn't told. */
    fun cancelRequest(token: Int, notifyServer: Boolean) {
        // notifyServer is never read. An unknown or already answered token is a no-op.
        pending.remove(token)
    }
}
