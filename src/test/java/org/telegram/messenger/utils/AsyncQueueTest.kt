/*
 * Checks that AsyncQueue runs its blocks one at a time in submission order, with the queue's log
 * as each block's receiver. A block that fails ends only its own task; the later blocks still run.
 */
package org.telegram.messenger.utils

import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.idleUntil

@RunWith(RobolectricTestRunner::class)
class AsyncQueueTest {
    @Test
    fun tasksRunOneAtATimeInOrderPastFailures() {
        val log = mutableListOf<String>()
        // The log is the receiver of each block, so `add` inside a block appends to it.
        val queue = AsyncQueue(log)
        val gate = CompletableDeferred<Unit>()
        val tasks = List(3) { i ->
            GlobalMainScope.async {
                queue {
                    add("start $i")
                    // Task 0 waits on the gate, so the other tasks can be seen waiting behind it.
                    if (i == 0) gate.await()
                    yield()
                    // Task 1 fails here, after logging its start and before logging its end.
                    check(i != 1)
                    add("end $i")
                    i
                }
            }
        }
        // With the main looper idle and the gate still closed, only task 0 has started.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start 0"), log)
        gate.complete(Unit)
        idleUntil { tasks.all { it.isCompleted } }
        // Task 1 logs a start but no end, and task 2 still runs to its end.
        assertEquals(listOf("start 0", "end 0", "start 1", "start 2", "end 2"), log)
        assertEquals(2, onMain { tasks[2].await() })
        // Task 1's await rethrows the IllegalStateException from its failed check.
        assertThrows(IllegalStateException::class.java) { onMain { tasks[1].await() } }
    }
}
