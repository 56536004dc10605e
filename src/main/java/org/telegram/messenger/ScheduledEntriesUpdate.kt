/*
 * Applies one change to a mini app's scheduled notifications: it cancels all entries or selected
 * ids, merges in new ones, persists the result and refreshes alarms. Entries leave the shared
 * in-memory map first. A new entry that replaces an old one with the same id inherits its
 * registration state. On the IO dispatcher, preferences then drop the keys of removed entries and
 * store the encoded new ones. AlarmHandler is invalidated last.
 */
package org.telegram.messenger

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telegram.messenger.MiniAppNotifications.AlarmHandler
import org.telegram.messenger.MiniAppNotifications.PreferencesEditor
import org.telegram.messenger.MiniAppNotifications.ScheduledEntries
import org.telegram.messenger.MiniAppNotifications.ScheduledEntries.SetNotifications
import org.telegram.messenger.MiniAppNotifications.ScheduledEntry
import org.telegram.messenger.utils.getInitializedValue
import org.telegram.messenger.MiniAppNotifications.ScheduledEntry.Registration

internal class ScheduledEntriesUpdate(
    private val setNotifications: SetNotifications?,
    private val cancel: ScheduledEntries.CancelNotifications,
    private val entries: ScheduledEntries,
    private val miniAppId: String,
) {
    suspend fun run() {
        val setNotifications = setNotifications

        // Keys the new notifications by id, so a later notification with a duplicate id replaces
        // an earlier one.
        val newEntries = setNotifications?.notifications?.let { notifications ->
            notifications.associateTo(HashMap<String, ScheduledEntry>()) {
                it.id to ScheduledEntry(miniAppId, setNotifications.miniAppName, it)
            }
        }
        val removedEntries = when (cancel) {
            is ScheduledEntries.CancelNotifications.All -> {
                // Drops the whole per-app map, which becomes the removed set, or null if the app
                // had no entries.
                entries.entriesMap.remove(miniAppId)
            }

            is ScheduledEntries.CancelNotifications.Ids -> {
                val miniAppEntries = entries.entriesMap[miniAppId]
                miniAppEntries?.let {
                    HashMap<String, ScheduledEntry>().apply {
                        cancel.ids.forEach { id ->
                            miniAppEntries.remove(id)?.let { put(id, it) }
                        }
                        // New ids also leave the stored map, so a replaced entry is first treated
                        // as removed and can be reclaimed below.
                        newEntries?.keys?.forEach { id ->
                            miniAppEntries.remove(id)?.let { put(id, it) }
                        }
                    }
                }
            }
        }
        newEntries?.let {
            val currentTimeMillis = System.currentTimeMillis()
            // Expired new entries are dropped here, so they are neither stored nor written to
            // preferences.
            it.values.removeIf { entry ->
                if (entry.isExpired(currentTimeMillis)) {
                    return@removeIf true
                }
                // Taking the old entry out of the removed set keeps it from being unregistered and
                // deleted below; the new entry overwrites its preference key instead.
                val existing = removedEntries?.remove(entry.notification.id)
                entry.registration = existing?.registration ?: Registration.NOT_REGISTERED
                existing?.let {
                    if (it.description != entry.description) {
                        // When the description changed, LOCAL_UNDEFINED becomes FLAGGED_TO_CANCEL,
                        // while the other two states stay as they are.
                        when (entry.registration) {
                            Registration.LOCAL_UNDEFINED -> {
                                entry.registration = Registration.FLAGGED_TO_CANCEL
                            }

                            Registration.FLAGGED_TO_CANCEL, Registration.NOT_REGISTERED -> {}
                        }
                    }
                }
                return@removeIf false
            }
            // Only a non-empty remainder creates or extends the app's stored map.
            if (it.isNotEmpty()) {
                entries.getMutableEntries(miniAppId) += it
            }
        }
        withContext(Dispatchers.IO) {
            // The editor is created on first use and applied once all changes are written.
            val editorLazy: Lazy<SharedPreferences.Editor> = lazy { MiniAppNotifications.preferences.edit() }
            try {
                val preferences = PreferencesEditor(editorLazy)
                removedEntries?.let { entries ->
                    entries.forEach {
                        AlarmHandler.unregister(it.value)
                        preferences.editor.remove(it.value.preferenceKey)
                        if (BuildVars.LOGS_ENABLED) {
                            FileLog.d("remove notification app=${it.value.miniAppId} id=${it.value.notification.id}")
                        }
                    }
                }
                newEntries?.let { entries ->
                    entries.forEach {
                        preferences.editor.putString(it.value.preferenceKey, it.value.encode().toString())
                        if (BuildVars.LOGS_ENABLED) {
                            val timeMs = it.value.notification.trigger.date.toLong() - System.currentTimeMillis()
                            FileLog.d("add notification app=${it.value.miniAppId} id=${it.value.notification.id} time=${timeMs}ms")
                        }
                    }
                }
            } finally {
                // This runs even when a write throws, so edits made before the failure are still
                // applied.
                editorLazy.getInitializedValue()?.apply()
            }
        }
        // Passes every app's entries, not only this app's, after persistence has finished.
        AlarmHandler.invalidate(entries.allEntries)
    }
}
