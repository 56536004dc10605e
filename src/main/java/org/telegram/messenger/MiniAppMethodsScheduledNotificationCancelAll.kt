/*
 * Calls SetAll with the flag true, as ResetAll does, but with an empty list, and reads no params.
 */
package org.telegram.messenger

internal object MiniAppMethodsScheduledNotificationCancelAll : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope) {
        ((scope.call as MiniApp.Methods.ScheduledNotification.SetAll)(
            true,
            emptyList(),
        ))
    }
}
