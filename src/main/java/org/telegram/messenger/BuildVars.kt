package org.telegram.messenger

object BuildVars {
    /** Whether FileLog writes debug messages. */
    @JvmField
    var LOGS_ENABLED = true
}
