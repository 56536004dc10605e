package org.telegram.messenger

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

private class SocialControllerSendTaskNextStep {

    private var continuation: Continuation<Unit>? = null

    /**
     * Suspends until resume; only the most recent waiter is kept.
     */
    suspend fun await() {
        suspendCancellableCoroutine<Unit> { continuation = it }
    }

    fun resume() {
        continuation?.let {
            // Cleared before resuming, so a second resume does nothing.
            continuation = null
            it.resume(Unit)
        }
    }
}
