/*
 * Runs a permission check and then getAll for the mini app's description id, both inside the
 * scheduledEntriesQueue block; a null description throws before either runs.
 */
package org.telegram.messenger

internal class ConfigureGetAll(
    private val miniApp: MiniApp,
    private val permissionHandler: MiniAppNotifications.PermissionHandler
) : MiniApp.Methods.ScheduledNotification.GetAll {

    override suspend operator fun invoke() = run {
        val description = miniApp.description!!

        MiniAppNotifications.scheduledEntriesQueue {
            with(MiniAppNotifications) { permissionHandler.checkPermissionCall() }

            getAll(description.id)
        }
    }
}
