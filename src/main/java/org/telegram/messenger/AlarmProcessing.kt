/*
 * Handles a fired alarm by taking its scheduled entry out of the in-memory map. The entry is
 * either kept for rescheduling or dropped from preferences and shown if it has not expired.
 * Afterwards the alarms are rebuilt from all remaining entries, which also happens when no alarm
 * data was given.
 */
package org.telegram.messenger

import android.content.SharedPreferences
import org.telegram.messenger.MiniAppNotifications.AlarmHandler
import org.telegram.messenger.MiniAppNotifications.Notifications
import org.telegram.messenger.MiniAppNotifications.PreferencesEditor
import org.telegram.messenger.MiniAppNotifications.ScheduledEntries
import org.telegram.messenger.MiniAppNotifications.ScheduledEntry.Registration.NOT_REGISTERED
import org.telegram.messenger.MiniAppNotifications.preferences
import org.telegram.messenger.utils.getInitializedValue

internal class AlarmProcessing(
    private val alarmData: AlarmHandler.AlarmData?,
    private val entries: ScheduledEntries,
) {
    suspend operator fun invoke() {
        if (alarmData != null) {
            // Entries are grouped per mini app, then keyed by notification id, so a missing app or
            // id leaves found null.
            val entries = this.entries.entriesMap[alarmData.miniAppId]

            val found = entries?.remove(alarmData.notificationId)

            if (found != null) {
                found.registration = NOT_REGISTERED
                // When the descriptions differ, the entry is put back, now unregistered, so the
                // invalidate call below can schedule it again instead of showing it.
                if (found.description != alarmData.description) {
                    entries[alarmData.notificationId] = found
                } else {
                    // the editor is only created when used and applied afterwards
                    val lazyEditor: Lazy<SharedPreferences.Editor> = lazy { preferences.edit() }
                    try {
                        PreferencesEditor(lazyEditor).editor.remove(found.preferenceKey)
                    } finally {
                        lazyEditor.getInitializedValue()?.apply()
                    }

                    if (!found.isExpired(System.currentTimeMillis())) {
                        Notifications.show(found)
                    }
                }
            }
        }

        // re-register the alarms for the earliest remaining notifications
        AlarmHandler.invalidate(entries.allEntries)
    }
}
