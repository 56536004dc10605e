package org.telegram.messenger

internal class ConfigureCheckPermission(
    private val permissionHandler: MiniAppNotifications.PermissionHandler
) : MiniApp.Methods.ScheduledNotification.CheckPermission {

    /**
     * requestIfMissing is passed through unchanged, and the last argument is always true here.
     */
    override suspend operator fun invoke(requestIfMissing: Boolean) = MiniAppNotifications.Permission.checkAll(
        permissionHandler, requestIfMissing, true
    )
}
