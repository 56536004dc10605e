/*
 * Turns the bytes of a ByteArrayOutputStream into a String by letting the buffer write itself into
 * this sink.
 */
package org.telegram.messenger.utils

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.Charset

internal class StringSink(private val charset: Charset?) : OutputStream() {
    private var value: String = ""
    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Replaces rather than appends. getString relies on writeTo passing the whole buffer in a
        // single call.
        value = String(b, off, len, charset ?: Charsets.UTF_8)
    }

    fun getString(stream: ByteArrayOutputStream): String {
        // Reset so that an empty buffer yields an empty string rather than text from an earlier
        // call.
        value = ""
        stream.writeTo(this)
        return value
    }
}
