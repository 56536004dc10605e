/*
 * Parses one scheduled notification from the whole params object, passes it to SetAll with the
 * flag false, and returns its id.
 */
package org.telegram.messenger

import org.json.JSONObject

internal object MiniAppMethodsScheduledNotificationSet : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope): Any? {
        val notification = MiniApp.Entity.ScheduledNotification.extract(scope.params as JSONObject, true)
        (scope.call as MiniApp.Methods.ScheduledNotification.SetAll)(false, listOf(notification))
        return notification.id
    }
}
