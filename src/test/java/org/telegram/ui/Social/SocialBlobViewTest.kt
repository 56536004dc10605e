/*
 * Checks SocialBlobView on the launched DialogsActivity: it paints only while the screen's
 * floating button is visible, and it fires its event when a post's send ends but not when a
 * comment's does. Before launch, the static performance-class field is forced to HIGH through
 * reflection, and close puts the saved value back. painted() draws twice and lets the fade run
 * between the two draws, then looks for any pixel that is not fully transparent.
 */
package org.telegram.ui.Social

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.telegram.idleUntil
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.SocialController
import org.telegram.messenger.SocialController.SendTarget
import org.telegram.messenger.SocialController.TaskState
import org.telegram.ui.DialogsActivity
import org.telegram.ui.MiniApps.all
import org.telegram.ui.MiniApps.launch
import org.telegram.ui.MiniApps.settle
import org.telegram.ui.MiniApps.stack

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialBlobViewTest {
    /**
     * Cleaned up first, so the sends below start with no state.
     */
    private val controller = SocialController.getInstance(0).apply { cleanup() }

    // The blobs are drawn only off low-end devices, which this machine may count as.
    private val performanceClass = SharedConfig::class.java.getDeclaredField("devicePerformanceClass").apply { isAccessible = true }
    /**
     * The field is static, so setInt takes null; it is set here, before launch on the next line
     * builds the views.
     */
    private val savedClass = SharedConfig.getDevicePerformanceClass().also { performanceClass.setInt(null, SharedConfig.PERFORMANCE_CLASS_HIGH) }
    private val app = launch()
    /**
     * The app starts with only DialogsActivity on its stack.
     */
    private val root = app.stack.fragmentStack.single() as DialogsActivity
    private val blob = root.fragmentView!!.all<SocialBlobView>().single()

    @After
    fun close() {
        performanceClass.setInt(null, savedClass)
        app.pause().stop().destroy()
    }

    /** Whether the blob paints anything once its fade has run. */
    private fun painted(): Boolean {
        val bitmap = Bitmap.createBitmap(blob.width, blob.height, Bitmap.Config.ARGB_8888)
        blob.draw(Canvas(bitmap))
        // 1100 ms lets the fade that the first draw started run to its end; the bitmap is then
        // cleared, so only the second draw counts.
        settle(1100)
        bitmap.eraseColor(0)
        blob.draw(Canvas(bitmap))
        return (0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> bitmap.getPixel(x, y) != 0 } }
    }

    @Test
    fun showsWhileItsButtonIsVisible() {
        assertTrue(painted())
        root.floatingButton!!.visibility = View.GONE
        settle()
        assertFalse(painted())
        root.floatingButton!!.visibility = View.VISIBLE
        settle()
        assertTrue(painted())
    }

    @Test
    fun playsWhenAPostsSendEnds() {
        var events = 0
        blob.onEventListener = SocialBlobView.OnEventListener { events++ }
        // The listener is not called when the send starts, only when it ends.
        controller.send(SendTarget.Post, "blob", emptyList(), emptyList())
        assertEquals(0, events)
        idleUntil(10_000) { controller.getSendState(SendTarget.Post) == TaskState.SUCCESS }
        assertEquals(1, events)

        val comment = SendTarget.Comment(1, 1)
        // A comment's send ending leaves the count at 1.
        controller.send(comment, "blob", emptyList(), emptyList())
        idleUntil(10_000) { controller.getSendState(comment) == TaskState.SUCCESS }
        assertEquals(1, events)
    }
}
