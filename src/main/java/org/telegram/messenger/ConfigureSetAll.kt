/*
 * Schedules a list of notifications for the current mini app, failing at once if the app has no
 * description. Inside the scheduledEntriesQueue block it checks permission first, then picks what
 * to cancel, wraps the new entries with the app's name, and passes both to update under the
 * description id.
 */
package org.telegram.messenger

internal class ConfigureSetAll(
    private val miniApp: MiniApp,
    private val permissionHandler: MiniAppNotifications.PermissionHandler
) : MiniApp.Methods.ScheduledNotification.SetAll {

    override suspend fun invoke(
        reset: Boolean, notifications: List<MiniApp.Entity.ScheduledNotification>
    ) {
        val description = miniApp.description!!

        MiniAppNotifications.scheduledEntriesQueue {
            with(MiniAppNotifications) { permissionHandler.checkPermissionCall() }

            // A reset drops every scheduled entry of this mini app before the new ones are set
            val cancelNotifications = if (reset)
                // Without reset an empty Ids set is passed, so no entry is picked for cancelling.
                MiniAppNotifications.ScheduledEntries.CancelNotifications.All else
                    MiniAppNotifications.ScheduledEntries.CancelNotifications.Ids(emptySet())
            val setNotifications = MiniAppNotifications.ScheduledEntries.SetNotifications(
                description.name, notifications
            )

            update(
                description.id, cancelNotifications, setNotifications
            )
        }
    }
}
