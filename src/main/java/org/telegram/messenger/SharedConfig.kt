package org.telegram.messenger

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

object SharedConfig {
    const val PERFORMANCE_CLASS_LOW = 0
    const val PERFORMANCE_CLASS_AVERAGE = 1
    const val PERFORMANCE_CLASS_HIGH = 2

    private val preferences: SharedPreferences
        get() = ApplicationLoader.applicationContext.getSharedPreferences("systemConfig", Context.MODE_PRIVATE)

    /** The Mini App and the init script that the developer screen opens; saved by saveDebugConfig. */
    var miniAppDevUrl: String? = preferences.getString("miniAppDevUrl", null)
    var miniAppDevInitUrl: String? = preferences.getString("miniAppDevInitUrl", null)

    private var devicePerformanceClass = -1

    fun saveDebugConfig() {
        preferences.edit()
            .putString("miniAppDevUrl", miniAppDevUrl)
            .putString("miniAppDevInitUrl", miniAppDevInitUrl)
            .apply()
    }

    /** False when the system's animator duration scale is off. */
    fun animationsEnabled(): Boolean {
        val resolver = ApplicationLoader.applicationContext.contentResolver
        return Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
    }

    /** LOW, AVERAGE or HIGH from the processor count and the app's memory class. */
    fun getDevicePerformanceClass(): Int {
        if (devicePerformanceClass == -1) {
            val cpuCount = Runtime.getRuntime().availableProcessors()
            val activityManager = ApplicationLoader.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryClass = activityManager.memoryClass
            devicePerformanceClass = when {
                cpuCount <= 2 || memoryClass <= 100 -> PERFORMANCE_CLASS_LOW
                cpuCount <= 4 || memoryClass <= 160 -> PERFORMANCE_CLASS_AVERAGE
                else -> PERFORMANCE_CLASS_HIGH
            }
        }
        return devicePerformanceClass
    }
}
