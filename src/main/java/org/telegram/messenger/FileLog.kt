package org.telegram.messenger

import android.util.Log

/**
 * The app's log: debug messages only while BuildVars.LOGS_ENABLED, errors always.
 */
object FileLog {
    private const val TAG = "app"

    fun d(message: String) {
        if (BuildVars.LOGS_ENABLED) {
            Log.d(TAG, message)
        }
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(e: Throwable) {
        Log.e(TAG, e.message ?: e.javaClass.name, e)
    }
}
