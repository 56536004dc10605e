package org.telegram.messenger

import java.security.MessageDigest
import java.util.concurrent.Executors

object Utilities {
    /** A background queue that runs its tasks one after another. */
    @JvmField
    val stageQueue = DispatchQueue("stageQueue")

    private val HEX = "0123456789ABCDEF".toCharArray()
    private val NUMBER = Regex("-?[0-9]+")

    class DispatchQueue(name: String) {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

        fun postRunnable(runnable: Runnable) {
            executor.execute(runnable)
        }
    }

    /** Upper-case hex, two digits a byte. */
    fun bytesToHex(bytes: ByteArray): String {
        val chars = CharArray(bytes.size * 2)
        bytes.forEachIndexed { i, b ->
            val v = b.toInt() and 0xFF
            chars[i * 2] = HEX[v ushr 4]
            chars[i * 2 + 1] = HEX[v and 0x0F]
        }
        return String(chars)
    }

    fun computeSHA256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * The first number within the text, e.g. "size: -12px" gives -12; 0 when there is none or it
     * doesn't fit an Int.
     */
    fun parseInt(value: CharSequence?): Int {
        val match = value?.let { NUMBER.find(it) } ?: return 0
        return match.value.toIntOrNull() ?: 0
    }
}
