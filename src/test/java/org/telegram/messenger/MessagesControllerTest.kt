/*
 * Checks that MessagesController reads miniAppHubUrl and socialAppUrl from its own account's
 * mainconfigN preferences. Values written for account 1 therefore never show up on account 0.
 */
package org.telegram.messenger

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesControllerTest {
    @Test
    fun hubAndSocialUrlsAreTheAccountsSettings() {
        // A run points an account at a local server through that account's preferences.
        ApplicationLoader.applicationContext.getSharedPreferences("mainconfig1", Context.MODE_PRIVATE).edit()
            .putString("miniAppHubUrl", "http://127.0.0.1:8080/hub.json")
            .putString("socialAppUrl", "http://127.0.0.1:8080/social/")
            .commit()
        val controller = MessagesController.getInstance(1)
        assertEquals("http://127.0.0.1:8080/hub.json", controller.miniAppHubUrl)
        assertEquals("http://127.0.0.1:8080/social/", controller.socialAppUrl)
        // Account 0's file has no hub URL, so the setting is null.
        assertNull(MessagesController.getInstance(0).miniAppHubUrl)
    }
}
