/*
 * Runs a suspending block on the main scope and drives the main looper until it finishes, then
 * hands back its outcome synchronously.
 */
package org.telegram.messenger.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.telegram.idleUntil

/** Runs [block] in the app's main scope while running the main looper; returns its result or throws its failure. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    val result = GlobalMainScope.async(block = block)
    try {
        idleUntil { result.isCompleted }
    } finally {
        // Cancelling stops the block if idling throws first; after a normal finish it has no
        // effect.
        result.cancel()
    }
    // The deferred is already complete here, so await returns the value at once or rethrows the
    // block's failure.
    return runBlocking { result.await() }
}
