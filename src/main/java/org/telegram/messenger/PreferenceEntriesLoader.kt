package org.telegram.messenger

import android.content.SharedPreferences
import org.json.JSONObject
import org.telegram.messenger.MiniAppNotifications.PreferencesEditor
import org.telegram.messenger.MiniAppNotifications.ScheduledEntry
import org.telegram.messenger.MiniAppNotifications.preferences
import org.telegram.messenger.utils.getInitializedValue

private class PreferenceEntriesLoader(
    private val hasPermission: Boolean,
    private val time: Long,
) {
    suspend operator fun invoke(): Collection<ScheduledEntry> {
        // the editor is only created when used and applied afterwards
        val lazyEditor: Lazy<SharedPreferences.Editor> = lazy { preferences.edit() }
        // The finally block applies the editor if it was created, so removals made before an
        // exception are still saved. No editor is opened when nothing changes.
        try {
            val preferencesEditor = PreferencesEditor(lazyEditor)
            return buildList {
                preferences.all.forEach { (key, value) ->
                    if (!ScheduledEntry.isValidKey(key)) return@forEach

                    // An entry is dropped and its key removed if it is not a string, cannot be
                    // parsed or fails the check, or has expired. Without permission, every
                    // valid-key entry is removed.
                    val entry = (value as? String)
                        ?.takeIf { hasPermission }
                        ?.let { runCatching { JSONObject(it) }.getOrNull() }
                        ?.let { ScheduledEntry.extractChecked(it) }
                        ?.takeUnless { it.isExpired(time) }
                        ?.also {
                            // migrating key to the entry's preference key
                            val renamedKey = it.preferenceKey
                            // An entry that is already stored under its own key is kept without a
                            // rewrite.
                            if (renamedKey != key) {
                                preferencesEditor.editor.remove(key)
                                preferencesEditor.editor.putString(renamedKey, value as String)
                            }
                        }

                    if (entry == null) {
                        preferencesEditor.editor.remove(key)
                    } else {
                        add(entry)
                    }
                }
            }
        } finally {
            lazyEditor.getInitializedValue()?.apply()
        }
    }
}
