// Stands in for the messenger's server behind ConnectionsManager.sendRequest: it answers each
// request from the request object itself, as the server would.
package org.telegram.tgnet

import java.security.SecureRandom
import org.telegram.messenger.Utilities

object Server {
    private val random = SecureRandom()

    /**
     * The response to request, or a TL_error. Requests this object doesn't know go to
     * SocialServer; one neither knows gets METHOD_INVALID.
     */
    fun answer(request: TLObject): TLObject = when (request) {
        is TLRPC.TL_account_requestApiToken -> TLRPC.TL_account_apiToken().apply {
            // A new token every time.
            token = Utilities.bytesToHex(ByteArray(32).also { random.nextBytes(it) }).lowercase()
        }

        else -> SocialServer.answer(request) ?: TLRPC.TL_error().apply { text = "METHOD_INVALID" }
    }
}
