package org.telegram.messenger

private object SocialControllerEventHandlerDefaults {
    /**
     * The default handler ignores every event and returns null.
     */
    fun SocialController.Event.Handler.onEvent(event: SocialController.Event): Any? = null
}
