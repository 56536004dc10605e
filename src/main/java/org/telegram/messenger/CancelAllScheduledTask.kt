package org.telegram.messenger

import org.telegram.messenger.MiniAppNotifications.ScheduledEntries

internal class CancelAllScheduledTask(
    private val description: MiniApp.Description,
) {
    suspend fun run() {
        // A null update schedules nothing new, so only removal happens.
        MiniAppNotifications.scheduledEntriesQueue {
            update(description.id, ScheduledEntries.CancelNotifications.All, null)
        }
    }
}
