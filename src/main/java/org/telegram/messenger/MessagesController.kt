package org.telegram.messenger

import android.content.Context
import android.content.SharedPreferences
import org.telegram.tgnet.TLRPC

class MessagesController(account: Int) : BaseController(account) {
    companion object : ControllerCompanion<MessagesController>(::MessagesController) {
        fun getGlobalNotificationsSettings(): SharedPreferences =
            ApplicationLoader.applicationContext.getSharedPreferences("Notifications", Context.MODE_PRIVATE)
    }

    /** The account's app settings. */
    private val mainPreferences: SharedPreferences
        get() = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig$currentAccount", Context.MODE_PRIVATE)

    /** Where the Mini App hub's list is loaded from. */
    val miniAppHubUrl: String? get() = mainPreferences.getString("miniAppHubUrl", null)

    /** Where the Social pages are loaded from. */
    val socialAppUrl: String? get() = mainPreferences.getString("socialAppUrl", null)

    /** Tells the account's observers about updates the server sent. */
    fun processUpdates(updates: TLRPC.Updates, fromQueue: Boolean) {
        notificationCenter.postNotificationName(NotificationCenter.updatesReceived, updates)
    }
}
