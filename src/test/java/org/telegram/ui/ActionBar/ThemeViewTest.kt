/*
 * Tests a ThemeView built from a cell class, a function reading a dark flag from a cell, and per
 * child a name, getter, number, ThemeDescription flags and an optional key chooser. getKey
 * resolves a child's key for one cell. addDescriptions yields descriptions for one cell, or
 * through withTags for the cells under a container. Setting their colour paints the children's
 * backgrounds.
 */
package org.telegram.ui.ActionBar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeViewTest {
    class Cell(context: Context, val dark: Boolean) : FrameLayout(context) {
        val title = View(context).also { addView(it) }
        val icon = View(context).also { addView(it) }
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The title's key follows the cell's dark flag; the icon, entry 2, has no chooser and takes
     * its key from its tag.
     */
    private val themeView = ThemeView.Builder(Cell::class.java) { (it as Cell).dark }
        .add("title", { (it as Cell).title }, 0, ThemeDescription.FLAG_BACKGROUND) { dark -> if (dark == true) Theme.key_dialogButton else Theme.key_dialogTextBlack }
        .add("icon", { (it as Cell).icon }, 2, ThemeDescription.FLAG_BACKGROUND, null)
        .build()

    /**
     * Null when the background is not a ColorDrawable, as for an icon that was never painted.
     */
    private fun View.color() = (background as? ColorDrawable)?.color

    @Test
    fun descriptionsColourChildrenByKeyAndTag() {
        val dark = Cell(context, true)
        assertEquals(Theme.key_dialogButton, themeView.getKey(dark, dark.title))

        // Per cell: the title by its key, the icon by the colour key in its tag.
        dark.icon.tag = Theme.key_checkbox
        val own = mutableListOf<ThemeDescription>().also { themeView.addDescriptions(it, dark) }
        assertEquals(listOf(Theme.key_dialogButton, Theme.key_checkbox), own.map { it.currentKey })
        own.forEach { it.setColor(if (it.currentKey == Theme.key_checkbox) Color.RED else Color.BLUE, false, false) }
        assertEquals(listOf(Color.BLUE, Color.RED), listOf(dark.title.color(), dark.icon.color()))

        // For a list: the fields of its cells, and only the icons tagged with a listed key.
        val list = FrameLayout(context)
        val tagged = Cell(context, false).also { it.icon.tag = Theme.key_checkbox; list.addView(it) }
        val plain = Cell(context, false).also { list.addView(it) }
        val all = mutableListOf<ThemeDescription>()
        // Registering entry 2 with key_checkbox limits icon descriptions to icons tagged with that
        // key.
        themeView.withTags().add(2, Theme.key_checkbox).addDescriptions(all, list, false)
        assertEquals(listOf(Theme.key_dialogTextBlack, Theme.key_checkbox), all.map { it.currentKey })
        all.forEach { it.setColor(Color.GREEN, false, false) }
        // One description per key covers every matching child, so both titles and the tagged icon
        // turn green while the container gets no background.
        assertEquals(listOf(Color.GREEN, Color.GREEN, Color.GREEN, null), listOf(tagged.title, plain.title, tagged.icon, plain.icon).map { it.color() })
        assertNull(list.background)
    }
}
