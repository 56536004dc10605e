package org.telegram.messenger

private object SocialControllerRequestDefaults {
    /**
     * Cancel does nothing by default, and execute always reports false.
     */
    fun SocialController.Request.cancel() {}
    fun SocialController.Request.execute() = false
}
