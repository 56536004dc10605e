/*
 * Reads a theme as bytes, splits it on line-feed bytes, decodes each line as UTF-8 and passes each
 * key=value line to a ParseCallback through one reused MutableLine. A line split across reads
 * waits in lineBuffer until its line feed arrives. Parsing stops when the callback returns true or
 * at a line starting with WPS, which is reported as a byte offset. Lines without '=' are skipped
 * but still counted in number and position.
 */
package org.telegram.ui.ActionBar

import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.text.Charsets
import org.telegram.messenger.Utilities
import org.telegram.messenger.utils.StringSink

object ThemeParser {
    /**
     * The object passed to onLine is reused for every line, so its fields only hold for the
     * duration of the call.
     */
    interface Line {
        val key: Int
        val stringKey: String
        val value: Int
        val stringValue: String
    }

    // Converts lazily between the string and int form of the value
    private class MutableLine: Line {
        override var key: Int = 0
        override var stringKey: String = ""
        /**
         * true means the string is the source and the int is still to be derived, false means the
         * reverse, and null means nothing is pending.
         */
        private var isStringValue: Boolean? = null
        private var storedValue: Int = 0
        private var storedStringValue: String = ""

        /**
         * The first read after a string was set parses it once and caches it: "#"-prefixed text
         * goes through Color.parseColor, anything else, or a failed or empty color, through
         * Utilities.parseInt.
         */
        override var value: Int
            get() {
                if (isStringValue == true) {
                    isStringValue = null

                    try {
                        if (stringValue[0] == '#') {
                            storedValue = Color.parseColor(stringValue)
                            return storedValue
                        }
                    } catch (_: Exception) { }

                    storedValue = Utilities.parseInt(storedStringValue)
                }

                return storedValue
            }
            set(value) { storedValue = value }

        /**
         * The first read after an int was set caches its decimal text, e.g. 120 gives "120".
         */
        override var stringValue: String
            get() {
                if (isStringValue == false) {
                    isStringValue = null
                    storedStringValue = storedValue.toString()
                }

                return storedStringValue
            }
            set(value) { storedStringValue = value }
        /**
         * Must be called before value and stringValue are set, so the getters know which side to
         * convert.
         */
        fun setIsStringValue(isString: Boolean?) { isStringValue = isString }

        /**
         * Byte count of everything consumed so far, including buffered bytes of an unfinished
         * line.
         */
        var position = 0
        /**
         * Zero-based index of the current line, increased only after a line that ends with a line
         * feed.
         */
        var number = 0
    }

    @Throws(IOException::class)
    fun parse(stream: InputStream, callback: ParseCallback) {
        val charset = Charsets.UTF_8
        val lineBuffer = ByteArrayOutputStream()
        val sink = StringSink(charset)
        val line = MutableLine()

        val bufferSize = 128
        val buffer = ByteArray(bufferSize)
        while (true) {
            var offset = 0
            // A negative read ends the loop, and a read of 0 simply reads again.
            val read = stream.read(buffer).takeIf { it >= 0 } ?: break

            for (i in 0 until read) {
                if (buffer[i] == '\n'.code.toByte()) {
                    // When earlier reads left part of this line in lineBuffer, this chunk is
                    // appended and all its bytes are decoded together; otherwise the line is
                    // decoded straight from buffer.
                    val lineStringValue = lineBuffer.takeIf { it.size() > 0 }?.let {
                        it.write(buffer, offset, i - offset)
                        sink.getString(it).also { lineBuffer.reset() }
                    } ?: String(
                        buffer,
                        offset,
                        i - offset,
                        charset
                    )

                    // Position counts bytes, including the line feed
                    line.position += i - offset + 1
                    // For "a=1\n" at offset 0, i is 3, so position grows by 4 and offset becomes
                    // 4.
                    offset = i + 1

                    // Returns at once when asked to stop; the stream is left open for the caller.
                    if (parseLine(lineStringValue, line, callback)) {
                        return
                    }

                    line.number++
                }
            }

            // Bytes after the last line feed of this read are kept for the next read.
            if (offset < read) {
                lineBuffer.write(buffer, offset, read - offset)
                line.position += read - offset
            }
        }

        if (lineBuffer.size() > 0) {
            // Its bytes were counted when buffered, and it has no line feed.
            val lineStringValue = sink.getString(lineBuffer)
            // The result is ignored because parsing ends anyway, and number is not increased.
            parseLine(lineStringValue, line, callback)
        }
    }

    private fun parseLine(lineStringValue: String, line: MutableLine, callback: ParseCallback): Boolean {
        // Start of the embedded wallpaper data: report its offset and stop parsing
        if (lineStringValue.startsWith("WPS")) {
            line.key = Theme.key_wallpaperFileOffset

            line.stringKey = "wallpaperFileOffset"
            // Because the flag is false, a later read of stringValue replaces the empty string
            // with the offset as text.
            line.setIsStringValue(false)
            line.value = line.position
            line.stringValue = ""

            callback.onLine(line)
            return true
        }

        // Splits at the first '=', so "k=a=b" gives key "k" and value "a=b".
        val separatorIndex = lineStringValue.indexOf('=')
        if (separatorIndex < 0) {
            return false
        }

        val stringKey = lineStringValue.substring(0, separatorIndex)
        line.key = ThemeColors.stringKeyToInt(stringKey)
        line.stringKey = stringKey

        // The -1 is a placeholder; the real int is derived from the string on the first read of
        // value.
        line.setIsStringValue(true)
        line.value = -1
        line.stringValue = lineStringValue.substring(separatorIndex + 1)

        return callback.onLine(line)
    }

    interface ParseCallback {
        fun onLine(line: Line): Boolean
    }
}
