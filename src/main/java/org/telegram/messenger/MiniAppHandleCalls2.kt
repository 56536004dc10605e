package org.telegram.messenger

import kotlinx.coroutines.CoroutineScope

private class MiniAppHandleCalls2(private val response: Any) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // The result is always response.toString(), never null.
        return response.toString()
    }
}
