/*
 * Receives mini app broadcasts and hands an alarm or a notification-delete intent to its
 * MiniAppNotifications handler; a null intent or any other action is ignored.
 */
package org.telegram.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MiniAppReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            ACTION_ALARM -> MiniAppNotifications.onAlarmReceived(intent)
            ACTION_DELETE_NOTIFICATION -> MiniAppNotifications.onMiniAppDeleteIntent(intent)
        }
    }

    companion object {
        val ACTION_ALARM = AppInfo.applicationId + ".action.MINI_APP_ALARM"
        val ACTION_DELETE_NOTIFICATION =
            AppInfo.applicationId + ".action.MINI_APP_DELETE_NOTIFICATION"
    }
}
