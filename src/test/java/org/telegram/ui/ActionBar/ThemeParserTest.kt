/*
 * Feeds text to ThemeParser.parse and records each line as its numeric key, string key, int value
 * and string value. Known names map to Theme keys and unknown names to -1. An eight-digit #value
 * becomes its ARGB int, and lines without "=" are skipped. The WPS line ends text parsing and is
 * reported as wallpaperFileOffset, whose value is where the bytes after it begin.
 */
package org.telegram.ui.ActionBar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeParserTest {
    private fun parse(text: String, stopAt: String? = null) = mutableListOf<String>().also { out ->
        ThemeParser.parse(text.byteInputStream(), object : ThemeParser.ParseCallback {
            override fun onLine(line: ThemeParser.Line): Boolean {
                out += "${line.key} ${line.stringKey} ${line.value} ${line.stringValue}"
                // Returning true once the stop key is seen ends the parse right after that line.
                return line.stringKey == stopAt
            }
        })
    }

    @Test
    fun parsesColoursNumbersAndWallpaperOffset() {
        // The long line crosses the parser's 128-byte reads; the wallpaper data follows the WPS line.
        val long = "x".repeat(150) + "=7"
        val text = "windowBackgroundWhite=#ff112233\nactionBarDefault=-5\nno separator\ncheckbox=#12\n$long\nWPS\n\u0001binary=1\n"
        val offset = text.indexOf('\u0001')
        assertEquals(
            listOf(
                "${Theme.key_windowBackgroundWhite} windowBackgroundWhite ${0xff112233.toInt()} #ff112233",
                "${Theme.key_actionBarDefault} actionBarDefault -5 -5",
                "${Theme.key_checkbox} checkbox 12 #12",
                "-1 ${"x".repeat(150)} 7 7",
                "${Theme.key_wallpaperFileOffset} wallpaperFileOffset $offset $offset",
            ),
            parse(text),
        )
        // A callback answering true stops the parse; a last line without a line feed is read.
        assertEquals(listOf("${Theme.key_checkbox} checkbox 3 3"), parse("checkbox=3\nactionBarDefault=1", stopAt = "checkbox"))
        assertEquals(listOf("${Theme.key_actionBarDefault} actionBarDefault 1 1"), parse("actionBarDefault=1"))
    }
}
