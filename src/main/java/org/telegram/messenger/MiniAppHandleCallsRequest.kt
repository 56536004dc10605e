package org.telegram.messenger

import org.json.JSONTokener

/**
 * Returns null on malformed input; JSON null yields JSONObject.NULL instead.
 */
internal fun parseMessageJson(message: String): Any? {
    return try {
        JSONTokener(message).nextValue()
    } catch (e: Exception) {
        FileLog.e(e)
        null
    }
}
