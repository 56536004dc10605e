/*
 * Robolectric tests of LaunchActivity as the app's entry point. The root chat list must open the
 * hub, developer and social screens, and a VIEW intent naming the developer Mini App must open
 * that app at the referenced page. launch, settle and stack come from the MiniApps test helpers.
 * Every navigation is followed by settle, so transitions finish before the top of the stack is
 * read.
 */
package org.telegram.ui

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.LocalServer
import org.telegram.messenger.MiniApp
import org.telegram.messenger.SharedConfig
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.MiniApps.MiniAppActivity
import org.telegram.ui.MiniApps.MiniAppDevActivity
import org.telegram.ui.MiniApps.MiniAppHubActivity
import org.telegram.ui.MiniApps.all
import org.telegram.ui.MiniApps.launch
import org.telegram.ui.MiniApps.settle
import org.telegram.ui.MiniApps.stack
import org.telegram.ui.MiniApps.webView
import org.telegram.ui.Social.SocialActivity

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun rootScreenOpensTheThreeScreens() {
        val app = launch()
        val root = app.stack.fragmentStack.single() as DialogsActivity
        assertTrue(root.fragmentView!!.isAttachedToWindow)

        val items = root.actionBar!!.all<ActionBarMenuItem>()
        // zip pairs the first two action-bar items with the hub and developer screens; any further
        // items are not tried.
        for ((item, screen) in items.zip(listOf(MiniAppHubActivity::class, MiniAppDevActivity::class))) {
            item.performClick()
            settle()
            assertEquals(screen, app.stack.lastFragment!!::class)
            // Back must return to the same root instance before the next item is tried.
            app.get().onBackPressed()
            settle()
            assertEquals(root, app.stack.lastFragment)
        }
        root.floatingButton!!.performClick()
        settle()
        assertTrue(app.stack.lastFragment is SocialActivity)
    }

    @Test
    fun viewIntentOfDeveloperAppOpensItWithItsReference() = LocalServer().use { server ->
        server.serve("/app/", "<html></html>")
        SharedConfig.miniAppDevUrl = server.url("/app/")
        SharedConfig.saveDebugConfig()
        launch()
        // The developer app's id is "dev-" plus the name-based UUID of its URL's bytes, so the
        // deep link must carry exactly that id.
        val id = "dev-" + java.util.UUID.nameUUIDFromBytes(server.url("/app/").toByteArray())
        val uri = MiniApp.Reference("page?x=1", "payload").toUri(id)
        val app = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup()
        settle()

        val screen = app.stack.lastFragment as MiniAppActivity
        val loaded = android.net.Uri.parse(shadowOf(screen.webView).lastLoadedUrl)
        // The relative "page?x=1" resolves against /app/. The launch parameters ride in the
        // fragment, which is dropped before comparing.
        assertEquals(server.url("/app/page?x=1"), loaded.buildUpon().fragment(null).build().toString())
        // The fragment is read as a query string, in which the reference's data appears as
        // tkaData.
        assertEquals("payload", android.net.Uri.parse("?" + loaded.encodedFragment).getQueryParameter("tkaData"))
    }
}
