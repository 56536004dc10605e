/*
 * Fetches all scheduled notifications from the scope's call and returns them as a JSON array.
 */
package org.telegram.messenger

import org.json.JSONArray

internal object MiniAppMethodsScheduledNotificationGetAll : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope): JSONArray {
        val notifications = (scope.call as MiniApp.Methods.ScheduledNotification.GetAll)()
        val array = JSONArray()
        // Each notification is turned into JSON by its own encode method, in the order the call
        // returned them.
        for (notification in notifications) {
            array.put(notification.encode())
        }
        return array
    }
}
