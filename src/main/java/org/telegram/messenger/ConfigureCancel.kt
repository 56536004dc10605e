/*
 * Cancels one scheduled mini app notification by its id, checking permission inside the
 * scheduled-entries queue and then requesting removal with no new notifications to set.
 */
package org.telegram.messenger

import org.telegram.messenger.MiniAppNotifications.PermissionHandler
import org.telegram.messenger.MiniAppNotifications.ScheduledEntries

internal class ConfigureCancel(
    private val miniApp: MiniApp,
    private val permissionHandler: PermissionHandler,
) : MiniApp.Methods.ScheduledNotification.Cancel {
    override suspend fun invoke(id: String) {
        // Throws if the mini app has no description, before anything is queued.
        val description = miniApp.description!!
        MiniAppNotifications.scheduledEntriesQueue {
            MiniAppNotifications.checkPermissionCall(permissionHandler)
            update(
                description.id,
                ScheduledEntries.CancelNotifications.Ids(setOf(id)),
                null,
            )
        }
    }
}
