/*
 * Parses a list of scheduled notifications from params, passes it to SetAll with the flag true,
 * and returns their ids in input order. All parsing and checking finish before SetAll, so a bad
 * entry throws before SetAll is ever called.
 */
package org.telegram.messenger

import org.json.JSONArray
import org.json.JSONObject
import org.telegram.messenger.utils.asIterable

internal object MiniAppMethodsScheduledNotificationResetAll : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope): JSONArray {
        val array =
            (scope.params as JSONObject).optJSONArray("notifications") ?: throw MiniApp.CallException.invalid("Missing notifications")
        // Non-object entries become null and mapNotNull drops them; for example, three entries of
        // which one is a number yield two notifications, so the size check below fails.
        val notifications = array.asIterable().mapNotNull { (it as? JSONObject)?.let { MiniApp.Entity.ScheduledNotification.extract(it, true) } }
        // Any entry that is not a valid notification object rejects the whole call.
        if (notifications.size != array.length()) throw MiniApp.CallException.invalid("Invalid notifications")
        (scope.call as MiniApp.Methods.ScheduledNotification.SetAll)(
            true,
            notifications,
        )
        val ids = JSONArray()
        for (notification in notifications) {
            ids.put(notification.id)
        }
        return ids
    }
}
