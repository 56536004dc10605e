package org.telegram.messenger.utils

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Passes one value from send to the single current await.
 */
class SuspendEvent<T> {
    private var receiver: Continuation<T>? = null

    suspend fun await(block: (() -> Unit)? = null): T = coroutineScope {
        // Started at once, so the wait is pending when the block runs.
        val deferred = async(start = CoroutineStart.UNDISPATCHED) {
            try {
                suspendCancellableCoroutine<T> { continuation ->
                    if (receiver == null) {
                        receiver = continuation
                    } else {
                        // A second concurrent await fails rather than replacing the first waiter.
                        throw IllegalStateException()
                    }
                }
            } catch (e: CancellationException) {
                // Only a waiter that got in clears the receiver; a refused second one leaves it.
                receiver = null
                throw e
            }
        }

        // The pending wait is only cancelled when the block itself fails
        try {
            block?.invoke()
        } catch (e: Throwable) {
            deferred.cancel()
            throw e
        }

        deferred.await()
    }

    fun send(value: T) {
        // With no waiter the value is dropped, not stored.
        val receiver = receiver ?: return
        this.receiver = null
        receiver.resumeWith(Result.success(value))
    }
}
