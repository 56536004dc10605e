package org.telegram.messenger

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

class ApplicationLoader : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set before any receiver or provider of the app is made, which happens before onCreate.
        ApplicationLoader.applicationContext = this
    }

    override fun onCreate() {
        super.onCreate()
        // Touching the object loads the stored notifications and sets their alarms again.
        MiniAppNotifications.init()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var applicationContext: Context

        /**
         * A build installed directly, not by a store: no installing package is recorded.
         */
        fun isStandaloneBuild(): Boolean {
            val context = applicationContext
            return try {
                context.packageManager.getInstallerPackageName(context.packageName).isNullOrEmpty()
            } catch (e: Exception) {
                FileLog.e(e)
                true
            }
        }
    }
}
