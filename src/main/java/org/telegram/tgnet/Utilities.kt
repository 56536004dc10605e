/*
 * Suspends until the callback-based sendRequest answers, resuming with the (response, error) pair.
 */
package org.telegram.tgnet

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun ConnectionsManager.sendRequest(
    obj: TLObject,
    flags: Int = 0
): Pair<TLObject?, TLRPC.TL_error?> = suspendCancellableCoroutine {
    val token = sendRequest(
        obj,
        { response, error -> it.resume(Pair(response, error)) },
        flags
    )

    // Cancelling the coroutine cancels the request through its token.
    it.invokeOnCancellation { cancelRequest(token, true) }
}
