package org.telegram.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telegram.messenger.MiniAppNotifications.ScheduledEntries

internal class ScheduledEntriesLoader(private val entries: ScheduledEntries) {
    suspend operator fun invoke() {
        // touch the preferences on the IO dispatcher before reading the entries
        withContext(Dispatchers.IO) {
            PreferenceStringReader().get()
        }
        // Runs in the caller's context once the IO block has finished. A failed read above does
        // not stop it.
        entries.readPreferences()
    }
}
