/*
 * Recognizes links in the app's own URL scheme, checks them against an action word and rewrites
 * matched links to the long host form. start skips the scheme prefix, and matches() records where
 * the action ends. contains() and toUri() read that position, so matches() must run first.
 */
package org.telegram.messenger.browser

import android.net.Uri
import org.telegram.messenger.AppInfo

class SchemeUrl(private val url: String) {
    private val start: Int
    private var end: Int = 0

    init {
        // Skip "scheme:" or "scheme://" when the URL uses the app's scheme
        val scheme = AppInfo.urlScheme
        start = if (url.startsWith(scheme) && url.startsWith(":", scheme.length)) {
            if (url.startsWith("//", scheme.length + 1)) {
                scheme.length + 3
            } else {
                scheme.length + 1
            }
        } else {
            0
        }
    }

    val unsupported: String
        get() = url.substring(start)

    fun contains(string: String): Boolean {
        return url.indexOf(string, start.coerceAtLeast(end)) >= 0
    }

    fun matches(action: String): Boolean {
        var matchEnd = if (start > 0 && url.startsWith(action, start)) {
            start + action.length
        } else {
            0
        }
        matchEnd =
            if (matchEnd in 1 until url.length && !HOST_END.contains(url[matchEnd])) {
                0
            } else {
                matchEnd
            }
        end = matchEnd

        return end > 0
    }

    fun toUri(): Uri {
        if (end <= 0) {
            throw IllegalArgumentException("Unsupported URL")
        }

        val scheme = AppInfo.urlScheme
        val host = AppInfo.urlHostLong
        val remainder = url.substring(end)
        return Uri.parse("$scheme://$host$remainder")
    }

    companion object {
        private val HOST_END = charArrayOf('/', '?', '#')

        fun findHostEnd(url: String, start: Int): Int = url.indexOfAny(HOST_END, start)
    }
}
