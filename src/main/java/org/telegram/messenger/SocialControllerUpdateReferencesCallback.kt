package org.telegram.messenger

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine when run; this is ignored if it was already cancelled.
 */
private class SocialControllerUpdateReferencesCallback(private val continuation: CancellableContinuation<Unit>) : Runnable {

    override fun run() {
        continuation.resume(Unit)
    }
}
