/*
 * Closes navigation by invoking the scope's close call, reading no params and returning nothing.
 */
package org.telegram.messenger

internal object MiniAppMethodsNavigationClose : RemoteMethods.Method.Invocation {
    override suspend fun invoke(scope: RemoteMethods.Method.Invocation.Scope) {
        ((scope.call as MiniApp.Methods.Navigation.Close)())
    }
}
