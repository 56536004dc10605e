/*
 * Checks how ApiTokenController(0) shares and refreshes its token. Concurrent getToken calls share
 * one fetch, a token other than the current one returns the cached token, and passing the current
 * token forces a new fetch. cleanup makes every waiting caller get null.
 */
package org.telegram.messenger

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.utils.GlobalMainScope
import org.telegram.messenger.utils.onMain

@RunWith(RobolectricTestRunner::class)
class ApiTokenControllerTest {
    private val controller = ApiTokenController(0)

    @Test
    fun callersShareOneFetchAndAStaleTokenIsFetchedAgain() {
        // The server stand-in makes a new token for every request, so equal tokens mean one fetch.
        val (first, second) = onMain { List(2) { async { controller.getToken(null) } }.awaitAll() }
        assertNotNull(first)
        assertEquals(first, second)
        // "older" is not the current token, so it is not treated as stale and the cached token
        // comes back.
        assertEquals(first, onMain { controller.getToken("older") })
        // Passing the current token marks it stale, so a new fetch runs.
        val fresh = onMain { controller.getToken(first) }
        assertNotNull(fresh)
        assertNotEquals(first, fresh)
    }

    @Test
    fun cleanupCancelsTheFetchForEveryCaller() {
        // Both callers wait on the fetch when it is cancelled.
        val callers = List(2) { GlobalMainScope.async(start = CoroutineStart.UNDISPATCHED) { controller.getToken(null) } }
        controller.cleanup()
        assertEquals(listOf(null, null), onMain { callers.awaitAll() })
    }
}
