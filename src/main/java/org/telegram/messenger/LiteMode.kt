package org.telegram.messenger

/**
 * Which heavy effects run. All of them do, except on a low-performance device.
 */
object LiteMode {
    fun isEnabled(flag: Int): Boolean {
        val enabled = if (SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_LOW) 0 else -1
        return enabled and flag != 0
    }
}
