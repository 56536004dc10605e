/*
 * Runs suspend tasks one at a time, in order. Each call wraps its task in a lazy deferred and
 * sends it through a rendezvous channel. A single collector starts and awaits each job before it
 * takes the next.
 */
package org.telegram.messenger.utils

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class AsyncQueue<Scope: Any>(internal val scope: Scope) {
    private val channel = Channel<Job>()

    init {
        // Start queued tasks one at a time, in the order they were sent
        GlobalMainScope.launch {
            for (job in channel) {
                // join() starts the lazy job here, which keeps tasks from overlapping.
                job.join()
            }
        }
    }

    suspend operator fun <T> invoke(task: suspend Scope.() -> T): T = coroutineScope {
        val job = async(start = CoroutineStart.LAZY) {
            scope.task()
        }

        channel.send(job)

        job.await()
    }
}
