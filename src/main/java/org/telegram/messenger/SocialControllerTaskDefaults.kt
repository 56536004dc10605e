package org.telegram.messenger

private object SocialControllerTaskDefaults {
    /**
     * By default neither a running job nor retry data is reported.
     */
    fun SocialController.Task.getRunning() = null
    fun SocialController.Task.getRetryData() = null
}
