package org.telegram.messenger

import org.telegram.messenger.MiniAppNotifications.Permission
import org.telegram.messenger.MiniAppNotifications.PermissionHandler

private object PermissionCheck {
    suspend fun check(
        permission: Permission,
        from: PermissionHandler?,
        requestIfRequired: Boolean,
        openSettingsIfDenied: Boolean,
    ): Boolean {
        // Without a handler to ask from, the result is false and no request is made.
        if (permission.isGranted) return true
        if (!requestIfRequired) return false
        if (from == null) return false
        permission.request(from, openSettingsIfDenied)
        // After the request, the current grant state is re-read rather than assumed.
        return permission.isGranted
    }
}
