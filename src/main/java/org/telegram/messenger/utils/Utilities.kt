/*
 * Two extension helpers: one reads a Lazy only once it is initialized and returns null otherwise,
 * and one receives from a Channel and turns a normal close into null.
 */
package org.telegram.messenger.utils

import kotlinx.coroutines.channels.Channel

fun <T> Lazy<T>.getInitializedValue(): T? {
    // Reading value unguarded would run the initializer.
    return if (isInitialized())
        value
    else
        null
}

suspend fun <T> Channel<T>.receiveOrNull(): T? {
    val result = receiveCatching()
    // A channel closed with a cause rethrows it; closed normally yields null.
    result.exceptionOrNull()?.let { throw it }
    return result.getOrNull()
}
