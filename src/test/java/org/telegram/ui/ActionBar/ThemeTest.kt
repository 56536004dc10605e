/*
 * Checks MiniAppTheme.ResourcesProvider, built from a flag and a supplier of a parent provider.
 * Its own keys derive from the parent: the window background is the parent's white background. The
 * widget background blends that 8% toward the parent's text colour, and the secondary background
 * blends the result 8% further. Other keys pass to the parent. createTheme packs the colours into
 * a MiniApp.Theme.
 */
package org.telegram.ui.ActionBar

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.MiniApp
import org.telegram.ui.MiniApps.MiniAppTheme

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun miniAppProviderAnswersKeysPastColorsCountAndFallsBackToParent() {
        val own = mapOf(Theme.key_windowBackgroundWhite to Color.BLACK, Theme.key_windowBackgroundWhiteBlackText to Color.WHITE)
        // The parent answers the two window keys itself and defers every other key to the global
        // theme.
        val parent = Theme.ResourcesProvider { own[it] ?: Theme.getColor(it) }
        val widget = MiniAppTheme.ResourcesProvider(true) { parent }

        assertEquals(Color.BLACK, Theme.getColor(MiniAppTheme.Key.WINDOW_BACKGROUND.value, widget))
        // Black blended 8% toward white gives each RGB channel about 255 × 0.08 ≈ 20, with alpha
        // staying opaque.
        val background = ColorUtils.blendARGB(Color.BLACK, Color.WHITE, 0.08f)
        assertEquals(background, Theme.getColor(MiniAppTheme.Key.WIDGET_BACKGROUND.value, widget))
        assertEquals(ColorUtils.blendARGB(background, Color.WHITE, 0.08f), Theme.getColor(MiniAppTheme.Key.WIDGET_BACKGROUND_SECONDARY.value, widget))
        // Theme keys and unknown keys go to the parent, then to the current set (0 past colorsCount).
        assertEquals(Theme.getColor(Theme.key_checkbox), Theme.getColor(Theme.key_checkbox, widget))
        assertEquals(0, Theme.getColor(Theme.colorsCount + 1, widget))

        val theme = widget.createTheme()
        assertTrue(theme.isDark)
        assertEquals(background, theme[MiniApp.Theme.Key.BG_COLOR])
        assertEquals(Color.WHITE, theme[MiniApp.Theme.Key.TEXT_COLOR])

        // Without a parent the current set answers.
        Theme.setDark(false)
        val screen = MiniAppTheme.ResourcesProvider(false) { null }.createTheme()
        assertEquals(listOf(false, Theme.getColor(Theme.key_windowBackgroundWhite)), listOf(screen.isDark, screen[MiniApp.Theme.Key.BG_COLOR]))
    }
}
