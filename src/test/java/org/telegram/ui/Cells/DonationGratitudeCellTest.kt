/*
 * Builds a DonationGratitudeCell with a colour provider backed by a mutable map and two click
 * handlers, then finds its three TextViews and single ImageView through all. It checks the texts
 * and the title, info and button colours, which come from the map. The close icon must carry a
 * MULTIPLY filter of the header colour, and both clicks must reach their handlers. After the map
 * changes, applying each of the five descriptions with its getSetColor must repaint everything.
 */
package org.telegram.ui.Cells

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.MiniApps.all

@RunWith(RobolectricTestRunner::class)
class DonationGratitudeCellTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun buttonsAndColoursFollowTheProvider() {
        val colors = mutableMapOf(
            Theme.key_windowBackgroundWhiteBlueHeader to 0xff000011.toInt(),
            Theme.key_windowBackgroundWhiteGrayText2 to 0xff000022.toInt(),
            Theme.key_featuredStickers_buttonText to 0xff000033.toInt(),
        )
        val clicks = mutableListOf<String>()
        val cell = DonationGratitudeCell(context, 21, true, { colors[it] ?: Theme.getColor(it) }, { clicks += "invite" }, { clicks += "close" })
        val (title, info, button) = cell.all<TextView>()
        val close = cell.all<ImageView>().single()
        fun shown() = listOf(title, info, button).map { it.currentTextColor } + listOf(close.colorFilter)
        // The map keeps insertion order, so its values line up with title, info and button,
        // followed by the close filter.
        fun expected() = colors.values.toList() + listOf(PorterDuffColorFilter(colors[Theme.key_windowBackgroundWhiteBlueHeader]!!, PorterDuff.Mode.MULTIPLY))

        assertEquals(listOf("Thank you for your support!", "Your donation helps us keep going.", "Invite friends"), listOf(title, info, button).map { it.text.toString() })
        assertEquals(expected(), shown())
        button.performClick()
        close.performClick()
        assertEquals(listOf("invite", "close"), clicks)

        // A theme change reaches the cell through its descriptions, one per key.
        colors.replaceAll { _, c -> c or 0x00440000 }
        val descriptions = mutableListOf<ThemeDescription>().also { cell.getThemeDescriptions(it) }
        assertEquals(listOf(5, 5), listOf(descriptions.size, descriptions.distinctBy { it.currentKey }.size))
        descriptions.forEach { it.setColor(it.getSetColor(), false, false) }
        assertEquals(expected(), shown())
    }
}
