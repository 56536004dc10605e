/*
 * Checks that a ProgressState.Overlay builds and shows its dialog only once the delay has passed
 * since init, and dismisses it on end. The factory lambda adds every dialog it makes to `shown`,
 * so the list counts how many times it ran.
 */
package org.telegram.messenger.browser

import android.app.Activity
import android.app.Dialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.MiniApps.settle

@RunWith(RobolectricTestRunner::class)
class ProgressStateTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val shown = mutableListOf<Dialog>()
    /**
     * 500 is the delay that the 400 and 600 totals below fall on either side of.
     */
    private val overlay = ProgressState.Overlay(500) { Dialog(activity).also { it.show(); shown += it } }

    @Test
    fun overlayShowsOnlyAfterTheDelayAndGoesAtTheEnd() {
        val progress = overlay.toProgress()
        progress.init()
        // At 400 of 500 nothing has been built; after 200 more, at 600 in all, the dialog is
        // showing.
        settle(400)
        assertEquals(0, shown.size)
        settle(200)
        assertTrue(shown.single().isShowing)
        progress.end()
        assertFalse(shown.single().isShowing)

        // Ended before the delay: never shown.
        ProgressState.Overlay(500) { Dialog(activity).also { shown += it } }.toProgress().apply { init(); settle(100); end() }
        // Settling well past the delay leaves the count at 1. Because this factory adds a dialog
        // even without showing it, the count proves it never ran.
        settle(1000)
        assertEquals(1, shown.size)
    }
}
