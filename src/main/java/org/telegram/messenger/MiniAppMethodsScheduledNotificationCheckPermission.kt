/*
 * Reads a request flag from params and returns the scope's permission-check result unchanged.
 */
package org.telegram.messenger

import org.json.JSONObject

internal object MiniAppMethodsScheduledNotificationCheckPermission : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope): Any? {
        // A missing request key reads as false.
        val request = (scope.params as JSONObject).optBoolean("request")
        return (scope.call as MiniApp.Methods.ScheduledNotification.CheckPermission)(request)
    }
}
