/*
 * Tests SocialProfile, the view that shows a user's posts page. The tests cover which page it
 * loads for a user, how back walks that page's history, when the page is paused, and how it shares
 * vertical scrolling with its parent through nestedPreScroll. PausingWebViews is a Robolectric
 * shadow of WebView that remembers the last pause or resume, and each test reads it through
 * Shadow.extract. The profile is built after socialAppUrl points to the local server, so page URLs
 * are the base plus a path.
 */
package org.telegram.ui.Social

import android.content.Context
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.telegram.LocalServer
import org.telegram.playPage
import org.telegram.tgnet.TLRPC

/** Records whether a web view was last paused or resumed. */
@Implements(WebView::class)
class PausingWebViews : ShadowWebView() {
    /**
     * Null until the page is first paused or resumed.
     */
    var paused: Boolean? = null

    @Implementation
    override fun onPause() {
        // Calls through so that ShadowWebView's own handling still runs before the flag is set.
        super.onPause()
        paused = true
    }

    @Implementation
    override fun onResume() {
        super.onResume()
        paused = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PausingWebViews::class])
class SocialProfileTest {
    private val server = LocalServer()
    private val base = server.url("/social/")
    private val profile = run {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("mainconfig0", Context.MODE_PRIVATE).edit().putString("socialAppUrl", base).commit()
        // Built after the preference is committed, because the pages it loads come from
        // socialAppUrl.
        SocialProfile(context, 0, null)
    }

    @After
    fun close() = server.close()

    private fun user(id: Long) = TLRPC.TL_userFull().also { it.id = id }
    /**
     * The profile must hold exactly one child, and that child must be a WebView; single() or the
     * cast fails otherwise.
     */
    private val page get() = (0 until profile.childCount).map { profile.getChildAt(it) as WebView }.single()
    private val WebView.paused get() = Shadow.extract<PausingWebViews>(this).paused

    @Test
    @Suppress("DEPRECATION")
    fun userLoadsTheirPostsAnotherReloadsNoneClears() {
        profile.setUser(user(5))
        val first = page
        assertEquals(base + "users/5/posts", shadowOf(first).lastLoadedUrl.substringBefore('#'))
        // The same user again keeps the existing page instead of loading a new one.
        profile.setUser(user(5))
        assertSame(first, page)

        // A different user replaces the page with a new web view.
        profile.setUser(user(6))
        assertNotSame(first, page)
        assertEquals(base + "users/6/posts", shadowOf(page).lastLoadedUrl.substringBefore('#'))

        // Back walks the page's history, then is left to the caller.
        shadowOf(page).pushEntryToHistory(base + "users/6/posts")
        shadowOf(page).pushEntryToHistory(base + "users/6/posts/1/comments")
        // false means back was spent on one step of the page's history; true means no history was
        // left and the caller must handle it.
        assertFalse(profile.onBackPressed())
        assertEquals(base + "users/6/posts", page.url)
        assertTrue(profile.onBackPressed())

        // No user removes the page, and back is then left to the caller.
        profile.setUser(null)
        assertEquals(0, profile.childCount)
        assertTrue(profile.onBackPressed())
    }

    @Test
    fun pageRunsOnlyWhileResumedAndActive() {
        profile.setUser(user(5))
        // The page starts paused and runs only while the profile is both resumed
        // (setPaused(false)) and active; turning either one off pauses it again.
        assertEquals(true, page.paused)
        profile.setPaused(false)
        assertEquals(true, page.paused)
        profile.setActive(true)
        assertEquals(false, page.paused)
        profile.setPaused(true)
        assertEquals(true, page.paused)
        profile.setPaused(false)
        profile.setActive(false)
        assertEquals(true, page.paused)
    }

    @Test
    fun upwardScrollIsKeptUntilThePageIsAtItsTop() {
        // With no page, nothing is consumed.
        assertFalse(profile.nestedPreScroll(-10, IntArray(2)))
        profile.setUser(user(5))
        page.scrollTo(0, 30)
        fun preScroll(dy: Int) = IntArray(2).let { consumed -> profile.nestedPreScroll(dy, consumed) to consumed[1] }
        // Upward moves are consumed up to the page's scroll offset of 30: -20 consumes all -20,
        // -50 only -30, and a downward 10 consumes nothing.
        assertEquals(true to -20, preScroll(-20))
        assertEquals(true to -30, preScroll(-50))
        assertEquals(false to 0, preScroll(10))
        page.scrollTo(0, 0)
        // At the top, an upward move passes through to the parent.
        assertEquals(false to 0, preScroll(-10))

        // While the page keeps horizontal swipes, it keeps every vertical move too.
        page.playPage("""{"jsonrpc":"2.0","id":1,"method":"gesture:set","params":{"gesture":"move-left-to-right","intercept":true}}""")
        // Swiping is then disabled, and even a downward move is consumed.
        assertFalse(profile.isSwipeEnabled(1f))
        assertEquals(true to 10, preScroll(10))
    }
}
