/*
 * Reads a preferences string, catching any exception into a failed Result.
 */
package org.telegram.messenger

import org.telegram.messenger.MiniAppNotifications.preferences

internal class PreferenceStringReader {
    fun get(): Result<String?> = runCatching {
        preferences.getString(null, null)
    }
}
