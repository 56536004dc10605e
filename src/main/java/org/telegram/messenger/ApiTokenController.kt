/*
 * Fetches an account API token and lets callers share one pending request. getToken reuses the
 * last result unless it is null or equals oldToken, and otherwise starts a new request. cleanup
 * cancels the pending request and forgets it.
 */
package org.telegram.messenger

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import org.telegram.messenger.utils.GlobalMainScope
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.TLRPC.TL_account_requestApiToken
import org.telegram.tgnet.sendRequest

class ApiTokenController(currentAccount: Int) : BaseController(currentAccount) {
    private var token: Deferred<String?>? = null
    suspend fun getToken(oldToken: String?): String? {
        val token = try {
            this.token?.await()
        } catch (e: CancellationException) {
            // A shared fetch that was cancelled gives null too.
            coroutineContext.ensureActive()
            return null
        }
        // Example: a cached "a" with oldToken "b" returns "a". A cached "a" with oldToken "a", or
        // a null result, falls through to a new request.
        if (token != null && token != oldToken) {
            return token
        }
        // The request runs in GlobalMainScope, so cancelling one waiting caller leaves it running.
        // A response that is not TL_account_apiToken yields null.
        val deferred = GlobalMainScope.async {
            (connectionsManager.sendRequest(TL_account_requestApiToken()).first as? TLRPC.TL_account_apiToken)?.token
        }
        this.token = deferred
        return try {
            deferred.await()
        } catch (e: CancellationException) {
            coroutineContext.ensureActive()
            null
        }
    }

    fun cleanup() {
        token?.cancel()
        token = null
    }

    companion object: ControllerCompanion<ApiTokenController>(::ApiTokenController)
}
