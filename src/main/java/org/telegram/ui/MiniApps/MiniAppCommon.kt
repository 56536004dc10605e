package org.telegram.ui.MiniApps

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.util.EnumSet
import org.telegram.messenger.FileLog
import org.telegram.messenger.MiniApp
import org.telegram.messenger.browser.Browser
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.CardinalTouchIntercept

/// Common Mini App utilities
object MiniAppCommon {
    class Gestures {

        /**
         * Starts active; stop() turns interceptAll and Gesture.Set calls into no-ops until
         * restart().
         */
        private var isStarted: Boolean = true
        private val gestures: EnumSet<MiniApp.Entity.Gesture>

        init {
            gestures = EnumSet.noneOf(MiniApp.Entity.Gesture::class.java)
        }

        /**
         * Stop listening to this Mini App's gestures.
         */
        fun stop() {
            isStarted = false
        }

        /**
         * Restart listening to this Mini App's gestures.
         */
        fun restart() {
            isStarted = true
            // After a restart nothing is intercepted until gestures are added again.
            gestures.clear()
        }

        /**
         * Intercept all Mini App gestures.
         */
        fun interceptAll() {
            if (!isStarted) return
            gestures.addAll(MiniApp.Entity.Gesture.entries)
        }

        /**
         * Checks if this view should intercept a horizontal swipe.
         */
        fun shouldInterceptHorizontal(distance: Float): Boolean {
            // A distance of zero counts as left-to-right.
            val gesture = if (distance >= 0f) MiniApp.Entity.Gesture.MOVE_LEFT_TO_RIGHT
            else MiniApp.Entity.Gesture.MOVE_RIGHT_TO_LEFT
            return gestures.contains(gesture)
        }

        /**
         * Checks if this view should intercept a vertical swipe.
         */
        fun shouldInterceptVertical(distance: Float): Boolean {
            // A distance of zero counts as top-to-bottom.
            val gesture = if (distance >= 0f) MiniApp.Entity.Gesture.MOVE_TOP_TO_BOTTOM
            else MiniApp.Entity.Gesture.MOVE_BOTTOM_TO_TOP
            return gestures.contains(gesture)
        }

        /**
         * Create a cardinal touch intercept, tracking swipe gestures
         * to determine if they should be intercepted.
         *
         * @param horizontal If true, monitor horizontal swipe gestures.
         * @param vertical   If true, monitor vertical swipe gestures.
         */
        fun createTouchListener(horizontal: Boolean, vertical: Boolean): CardinalTouchIntercept {
            // An axis that is not monitored is given null instead of a check.
            return CardinalTouchIntercept(
                if (horizontal) ::shouldInterceptHorizontal else null,
                if (vertical) ::shouldInterceptVertical else null
            )
        }

        /**
         * Configure which gestures are intercepted by this gesture listener.
         */
        fun configure(miniApp: MiniApp) {
            // Configure gesture setting
            miniApp.methods += MiniApp.Methods.Gesture.Set { gesture, enabled ->
                if (!isStarted) return@Set
                // Adding a gesture already in the set or removing an absent one changes nothing.
                if (enabled) gestures.add(gesture)
                else gestures.remove(gesture)
            }
        }
    }

    /**
     * Open a given URL.
     *
     * - If the URL is a Telegram URL, this will be handled internally.
     * - If the URL has an unknown scheme (such as `mailto:`), Android will be
     *   asked to open it.
     * - If the URL is a web URL (http, https, or about), it will not be
     *   handled and `false` will be returned.
     *
     * Return true if the URL was opened, or false if it is a web URL.
     */
    fun openUrl(fragment: BaseFragment, url: String): Boolean {
        // Without a parent activity this returns false, which callers cannot tell apart from a web
        // URL.
        val activity = fragment.parentActivity ?: return false
        val uri = Uri.parse(url)

        // Attempt to open the internal URL handler
        if (Browser.isInternalUri(uri, true, null)) {
            // This check runs before the scheme test, so an internal URI with an http or https
            // scheme is still opened here.
            Browser.openUrl(activity, uri, false, true)
            return true
        }

        // Otherwise, check to see if this is a web URL
        if (uri.scheme in arrayOf("http", "https", "about")) {
            // This is a web URL, do not handle it
            return false
        }

        // Ask Android to open URLs with other schemes.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // A failure, such as no app accepting the intent, is only logged; the method still
            // returns true.
            FileLog.e(e)
        }

        // Return true in this case, as the attempt to open the URL was handled.
        return true
    }
}
