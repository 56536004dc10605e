/*
 * Checks SuspendEvent by running coroutines on the main scope. A value sent while nobody waits is
 * not delivered. A value sent from inside or after the await block reaches the waiter. A second
 * concurrent waiter gets IllegalStateException, and a throwing block fails only its own await.
 */
package org.telegram.messenger.utils

import android.os.Looper
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.AndroidUtilities

@RunWith(RobolectricTestRunner::class)
class SuspendEventTest {
    @Test
    fun theWaiterGetsWhatIsSentWhileItWaits() {
        val event = SuspendEvent<String>()
        event.send("dropped")
        // The block posts the send to the UI thread, so it arrives only after await has suspended.
        assertEquals("later", onMain { event.await { AndroidUtilities.runOnUIThread { event.send("later") } } })
        assertEquals("at once", onMain { event.await { event.send("at once") } })
    }

    @Test
    fun aSecondWaiterOrAFailingBlockFailsAlone() {
        val event = SuspendEvent<Int>()
        val first = GlobalMainScope.async { event.await() }
        // Runs the looper so the first await is already waiting before the second one starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertThrows(IllegalStateException::class.java) { onMain { event.await() } }
        event.send(1)
        assertEquals(1, onMain { first.await() })
        assertThrows(ArithmeticException::class.java) { onMain { event.await { throw ArithmeticException() } } }
        assertEquals(2, onMain { event.await { event.send(2) } })
    }
}
