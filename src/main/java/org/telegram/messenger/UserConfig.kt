package org.telegram.messenger

import android.content.Context

class UserConfig(account: Int) : BaseController(account) {
    companion object : ControllerCompanion<UserConfig>(::UserConfig) {
        /** The account the app shows. */
        @JvmField
        var selectedAccount = 0
    }

    /** The signed-in user's id, from the account's preferences; 0 when none is stored. */
    val clientUserId: Long
        get() = ApplicationLoader.applicationContext
            .getSharedPreferences("userconfig$currentAccount", Context.MODE_PRIVATE)
            .getLong("clientUserId", 0L)
}
