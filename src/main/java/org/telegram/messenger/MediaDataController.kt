package org.telegram.messenger

class MediaDataController(account: Int) : BaseController(account) {
    companion object : ControllerCompanion<MediaDataController>(::MediaDataController)
}
