package org.telegram.messenger

object NotificationsApiHelper {
    /**
     * The body is empty, so calling this has no effect beyond loading the object.
     */
    fun touch() {
    }
}
