/*
 * Reads a gesture name and intercept flag from the JSON params and hands both to the scope's
 * gesture-setting call.
 */
package org.telegram.messenger

import org.json.JSONObject
import org.telegram.messenger.utils.optNonEmpty

internal object MiniAppMethodsGestureSet : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope) {
        val gesture = MiniApp.Entity.Gesture.extract((scope.params as JSONObject).optNonEmpty("gesture"))
        // A missing intercept key reads as false.
        val intercept = (scope.params as JSONObject).optBoolean("intercept")
        (scope.call as MiniApp.Methods.Gesture.Set)(gesture, intercept)
    }
}
