package org.telegram.messenger

import kotlinx.coroutines.CoroutineScope

private class MiniAppHandleMessage1(
    private val app: MiniApp,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope is unused; the whole message goes to handleCalls.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        app.handleCalls(message)
    }
}
