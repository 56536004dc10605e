package org.telegram.messenger

private object SocialControllerEventUploadDefaults {
    /**
     * Uses string equality, so distinct but equal location strings match.
     */
    operator fun SocialController.Event.Upload.invoke(location: String) = this.location == location
}
