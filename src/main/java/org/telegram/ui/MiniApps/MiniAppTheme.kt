/*
 * Maps the app's theme colors onto the colors a mini app theme needs, and serves extra color keys
 * through a theme resources provider. Each Key entry owns a color key number placed after the
 * regular theme colors. ResourcesProvider.getColor answers those numbers from the entry's getColor
 * and sends every other key to the parent provider. createTheme fills a MiniApp.Theme from each
 * entry's mini app key for widget or non-widget mode, and throws unless every mini app key is
 * assigned exactly once.
 */
package org.telegram.ui.MiniApps

import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.core.graphics.ColorUtils
import java.util.EnumSet
import org.telegram.messenger.MiniApp
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription

object MiniAppTheme {

    @JvmInline
    value class Description(private val themeDescription: ThemeDescription) {

        constructor(view: View, key: Int) : this(
            ThemeDescription(view, key, null, null, null, null, 0)
        )

        var color: Int
            get() = themeDescription.currentColor
            set(value) {
                themeDescription.setColor(value, false, false)
            }
    }

    /**
     * Entries built from a theme key copy the parent's color for it. Entries with no mini app key,
     * or whose GetMiniAppKey returns null, are left out of createTheme but still answer getColor.
     */
    enum class Key(val getMiniAppKey: GetMiniAppKey? = null, val getColor: GetColor) {

        WINDOW_BACKGROUND(
            Theme.key_windowBackgroundWhite,
            { provider -> if (provider.isWidget) null else MiniApp.Theme.Key.BG_COLOR },
        ),
        WINDOW_TEXT(
            Theme.key_windowBackgroundWhiteBlackText,
            { MiniApp.Theme.Key.TEXT_COLOR },
        ),
        WINDOW_HINT(
            Theme.key_windowBackgroundWhiteHintText,
            { MiniApp.Theme.Key.HINT_COLOR },
        ),
        BUTTON_BACKGROUND(
            Theme.key_featuredStickers_addButton,
            { MiniApp.Theme.Key.BUTTON_COLOR },
        ),
        BUTTON_TEXT(
            Theme.key_featuredStickers_buttonText,
            { MiniApp.Theme.Key.BUTTON_TEXT_COLOR },
        ),

        WIDGET_BACKGROUND(
            GetMiniAppKey { if (it.isWidget) MiniApp.Theme.Key.BG_COLOR else null },
            {
                // Resolves the WINDOW_BACKGROUND offset key through this provider, then moves it
                // 8% toward white.
                val backgroundColor = Theme.getColor(WINDOW_BACKGROUND.value, it)
                blendForeground(backgroundColor, Color.WHITE)
            },
        ),
        WIDGET_BACKGROUND_SECONDARY(
            GetMiniAppKey { MiniApp.Theme.Key.SECONDARY_BG_COLOR },
            {
                // Builds on WIDGET_BACKGROUND, so the result is the widget background moved 8%
                // toward the text color.
                val backgroundColor = Theme.getColor(WIDGET_BACKGROUND.value, it)
                val foregroundColor = Theme.getColor(WINDOW_TEXT.value, it)
                blendForeground(backgroundColor, foregroundColor)
            },
        ),

        HEADER_BACKGROUND(getColor = { Color.BLACK }),
        HEADER_TEXT(getColor = { Color.WHITE }),
        HEADER_ICON(getColor = { Color.WHITE }),
        HEADER_SELECTOR(getColor = { 0x16FFFFFF }),
        ;

        // Color key placed past the range of regular theme colors
        val value
            get() = offset + ordinal

        fun interface GetMiniAppKey {
            operator fun invoke(provider: ResourcesProvider): MiniApp.Theme.Key?
        }

        fun interface GetColor {
            operator fun invoke(provider: ResourcesProvider): Int
        }

        constructor(
            themeKey: Int,
            getMiniAppKey: GetMiniAppKey,
        ) : this(getMiniAppKey, { Theme.getColor(themeKey, it.getParent()) })

        companion object {
            // For example, WIDGET_BACKGROUND (ordinal 5) gets colorsCount + 105, which never
            // clashes with a regular color index.
            val offset = Theme.colorsCount + 100
        }
    }

    class ResourcesProvider(
        val isWidget: Boolean,
        val getParent: () -> Theme.ResourcesProvider?,
    ) : Theme.ResourcesProvider {

        fun createTheme() = MiniApp.Theme().apply {
            val bg = getColor(Key.WINDOW_BACKGROUND.value)
            // In widget mode WINDOW_BACKGROUND has no mini app key, but its color still comes from
            // the parent and decides isDark.
            isDark = ColorUtils.calculateLuminance(bg) < 0.5F
            val miniAppKeys = EnumSet.noneOf(MiniApp.Theme.Key::class.java)

            for (key in Key.entries) {
                val miniAppKey = key.getMiniAppKey?.invoke(this@ResourcesProvider) ?: continue
                // A second entry mapping to the same mini app key fails here rather than
                // overwriting the first one.
                if (!miniAppKeys.add(miniAppKey)) throw IllegalStateException()
                set(miniAppKey, key.getColor(this@ResourcesProvider))
            }

            // Every mini app key must be covered exactly once
            if (miniAppKeys.size != MiniApp.Theme.Key.entries.size) {
                throw IllegalStateException()
            }
        }

        override fun getColor(key: Int): Int {
            // Regular keys give a negative or too-large index, so getOrNull returns null and they
            // go to the parent provider.
            val finalKey = Key.entries.getOrNull(key - Key.offset)
            return finalKey?.getColor?.invoke(this) ?: Theme.getColor(key, getParent())
        }

        override fun getPaint(paintKey: String): Paint? {
            // The interface default runs only when there is no parent or the parent has no paint.
            val paint = getParent()?.getPaint(paintKey)
            return paint ?: super.getPaint(paintKey)
        }
    }

    private fun blendForeground(color1: Int, color2: Int): Int {
        return ColorUtils.blendARGB(color1, color2, 0.08F)
    }
}
