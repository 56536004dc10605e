/*
 * Checks that a NotificationCenter delivers posts to observers on the main looper and that ids
 * held by an animation wait until that animation ends. A shared observer appends one string per
 * delivery to `received`, and each test compares that list against the expected deliveries in
 * order. Observers are removed at the end of each test, so later posts cannot reach this test's
 * list.
 */
package org.telegram.messenger

import android.os.Looper
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.idleUntil
import org.telegram.messenger.NotificationCenter.Companion.fileUploadFailed
import org.telegram.messenger.NotificationCenter.Companion.fileUploaded

@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {
    private val received = mutableListOf<String>()
    /**
     * Packs id, account, arguments and delivering thread into one string, so a single list
     * equality checks all four. For example, "a" posted for fileUploaded on account 1 and
     * delivered on the main looper reads "<fileUploaded>/1/a/main".
     */
    private val observer = NotificationCenter.NotificationCenterDelegate { id, account, args ->
        val main = Looper.myLooper() == Looper.getMainLooper()
        received += "$id/$account/${args.joinToString()}/${if (main) "main" else "other"}"
    }

    @Test
    fun postsReachObserversOnTheMainThread() {
        val center = NotificationCenter.getInstance(1)
        center.addObserver(observer, fileUploaded)
        // The post comes from a background thread and is joined before idling, so the "main" in
        // the expectation shows the center moved delivery onto the main looper.
        thread { center.postNotificationName(fileUploaded, "a") }.join()
        idleUntil { received.isNotEmpty() }
        // After removal the post of "b" must add nothing, which the single-entry expectation
        // checks.
        center.removeObserver(observer, fileUploaded)
        center.postNotificationName(fileUploaded, "b")
        assertEquals(listOf("$fileUploaded/1/a/main"), received)
    }

    @Test
    fun heldIdsArriveInOrderWhenNoAnimationHoldsThem() {
        val center = NotificationCenter.getGlobalInstance()
        center.addObserver(observer, fileUploaded)
        center.addObserver(observer, fileUploadFailed)
        // Two animations hold fileUploaded; each call returns the index that is later passed to
        // finish or replace it.
        val first = center.setAnimationInProgress(-1, intArrayOf(fileUploaded), false)
        val second = center.setAnimationInProgress(-1, intArrayOf(fileUploaded), false)
        center.postNotificationName(fileUploaded, 1)
        center.postNotificationName(fileUploadFailed, 2)
        center.postNotificationName(fileUploaded, 3)
        center.onAnimationFinish(first)
        // Finishing only the first animation releases nothing, because the second still holds
        // fileUploaded. The unheld fileUploadFailed is the only delivery, and the global instance
        // reports account -1.
        assertEquals(listOf("$fileUploadFailed/-1/2/main"), received)
        // Starting an animation in place of the second finishes the second.
        val third = center.setAnimationInProgress(second, intArrayOf(fileUploadFailed), false)
        // Once no animation holds fileUploaded, the held posts 1 and 3 arrive in the order they
        // were posted.
        assertEquals(listOf("$fileUploadFailed/-1/2/main", "$fileUploaded/-1/1/main", "$fileUploaded/-1/3/main"), received)
        // The third animation holds fileUploadFailed, so it is finished here and leaves nothing
        // held.
        center.onAnimationFinish(third)
        center.removeObserver(observer, fileUploaded)
        center.removeObserver(observer, fileUploadFailed)
    }
}
