package org.telegram.messenger

private object SocialControllerEventPrepareDefaults {
    /**
     * Matches only the same MessageObject instance, not an equal one.
     */
    operator fun SocialController.Event.Prepare.invoke(message: MessageObject) = this.message === message
}
