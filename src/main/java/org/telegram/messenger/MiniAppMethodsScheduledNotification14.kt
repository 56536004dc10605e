package org.telegram.messenger

import org.json.JSONArray

internal object MiniAppMethodsScheduledNotification14 : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope): JSONArray {
        val s = (scope.call as MiniApp.Methods.ScheduledNotification.GetAll)()
        val array = JSONArray()
        // The array keeps GetAll's iteration order, with one encoded entry per notification.
        for (notification in s) {
            array.put(notification.encode())
        }
        return array
    }
}
