package org.telegram.messenger

import android.content.SharedPreferences

object EditPreferencesEditor : () -> SharedPreferences.Editor {

    /**
     * The !! makes a null editor fail here rather than in the caller.
     */
    override operator fun invoke() = MiniAppNotifications.preferences.edit()!!
}
