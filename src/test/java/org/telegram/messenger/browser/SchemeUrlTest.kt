/*
 * Checks which URIs Browser treats as internal, and how SchemeUrl recognises an app-scheme action
 * and rewrites it onto the app's long host. Input outside the app scheme stays unsupported and
 * cannot be turned into a Uri.
 */
package org.telegram.messenger.browser

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.AppInfo
import org.telegram.messenger.MiniApp

@RunWith(RobolectricTestRunner::class)
class SchemeUrlTest {
    private val scheme = AppInfo.urlScheme

    @Test
    fun miniAppReferencesAreInternalLinks() {
        // A mini app reference converted to a Uri counts as internal. The app scheme with host
        // "miniapps", and https with host "miniapp", do not.
        assertTrue(Browser.isInternalUri(MiniApp.Reference(url = "https://x/").toUri("app1"), false, null))
        assertFalse(Browser.isInternalUri(Uri.parse("$scheme://miniapps?id=1"), false, null))
        assertFalse(Browser.isInternalUri(Uri.parse("https://miniapp/?id=1"), false, null))
    }

    @Test
    fun matchedActionsMoveToTheAppHost() {
        // In the form without "//", "miniapp" is still matched. `contains` finds the whole "b" but
        // not the partial "mini". The path and query move onto the long host.
        SchemeUrl("$scheme:miniapp/a?b").run {
            assertTrue(matches("miniapp"))
            assertTrue(contains("b"))
            assertFalse(contains("mini"))
            assertEquals("$scheme://${AppInfo.urlHostLong}/a?b", toUri().toString())
        }
        // `matches` is called before `toUri`, and the fragment "#c" is kept on the rewritten Uri.
        assertEquals("$scheme://${AppInfo.urlHostLong}#c", SchemeUrl("$scheme://miniapp#c").apply { matches("miniapp") }.toUri().toString())
        SchemeUrl("https://miniapp/x").run {
            assertFalse(matches("miniapp"))
            // For a non-app scheme the whole URL is left unsupported, and after the failed match
            // `toUri` throws.
            assertEquals("https://miniapp/x", unsupported)
            assertThrows(IllegalArgumentException::class.java) { toUri() }
        }
        // For the app scheme, only the unmatched host part is reported.
        assertEquals("other", SchemeUrl("$scheme://other").unsupported)
    }
}
