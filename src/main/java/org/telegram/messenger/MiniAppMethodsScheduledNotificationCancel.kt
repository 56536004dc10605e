/*
 * Cancels one scheduled notification by passing its id from params to the scope's cancel call.
 */
package org.telegram.messenger

import org.json.JSONObject
import org.telegram.messenger.utils.optNonEmpty

internal object MiniAppMethodsScheduledNotificationCancel : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope) {
        // A missing id fails the call as invalid before the cancel call runs.
        val id = (scope.params as JSONObject).optNonEmpty("id") ?: throw MiniApp.CallException.invalid("Missing id")
        (scope.call as MiniApp.Methods.ScheduledNotification.Cancel)(id)
    }
}
