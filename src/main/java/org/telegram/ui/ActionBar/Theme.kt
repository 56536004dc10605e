/*
 * Keeps the one mutable colour table the UI reads: an IntArray indexed by the key constants,
 * copied from the light or dark defaults in ThemeColors and swapped by setDark. Lookups go through
 * getColor, optionally routed through a ResourcesProvider. A few named Paints are kept in step
 * with the table by refreshPaints whenever the table changes. The rest builds ripple drawables,
 * whose mask sets the ripple's shape, and derives accent shades by turning a colour's hue.
 */
package org.telegram.ui.ActionBar

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import org.telegram.messenger.AndroidUtilities

/**
 * The app's colours: one value per key in a light and a dark set, the set following the system's
 * night mode. Keys at or past [colorsCount] are no theme colours; only a [ResourcesProvider]
 * answers them.
 */
object Theme {
    /**
     * Keys are array indices from 0 to colorsCount - 1. A new key needs the next number,
     * colorsCount raised to match, and a default in ThemeColors.
     */
    const val key_actionBarDefault = 0
    const val key_actionBarDefaultIcon = 1
    const val key_actionBarDefaultSelector = 2
    const val key_actionBarDefaultTitle = 3
    const val key_avatar_backgroundArchivedHidden = 4
    const val key_changephoneinfo_image2 = 5
    const val key_chat_messagePanelBackground = 6
    const val key_chats_actionBackground = 7
    const val key_chats_actionIcon = 8
    const val key_chats_actionPressedBackground = 9
    const val key_chats_archivePullDownBackground = 10
    const val key_chats_archivePullDownBackgroundActive = 11
    const val key_checkbox = 12
    const val key_checkboxCheck = 13
    const val key_contextProgressInner2 = 14
    const val key_contextProgressOuter2 = 15
    const val key_dialogBackground = 16
    const val key_dialogButton = 17
    const val key_dialogTextBlack = 18
    const val key_dialogTopBackground = 19
    const val key_featuredStickers_addButton = 20
    const val key_featuredStickers_buttonText = 21
    const val key_listSelector = 22
    const val key_text_RedBold = 23
    const val key_undo_background = 24
    const val key_undo_cancelColor = 25
    const val key_undo_infoColor = 26
    const val key_windowBackgroundGray = 27
    const val key_windowBackgroundWhite = 28
    const val key_windowBackgroundWhiteBlackText = 29
    const val key_windowBackgroundWhiteBlueHeader = 30
    const val key_windowBackgroundWhiteGrayText2 = 31
    const val key_windowBackgroundWhiteHintText = 32

    /**
     * This sizes the arrays in ThemeColors, so every colour key must stay below it.
     */
    const val colorsCount = 33

    /** Not a colour: the line of a theme file that gives where its wallpaper data starts. */
    const val key_wallpaperFileOffset = colorsCount

    /**
     * Mask types for createSelectorDrawable. Any value other than the 20dp circle gives a mask
     * over the whole view.
     */
    const val RIPPLE_MASK_CIRCLE_20DP = 1
    const val RIPPLE_MASK_ALL = 2

    /** Answers colours (and paints) for a screen, in place of the current set. */
    fun interface ResourcesProvider {
        fun getColor(key: Int): Int

        /**
         * A provider shares the theme's paints by default, so only getColor has to be supplied.
         */
        fun getPaint(paintKey: String): Paint? = getThemePaint(paintKey)
    }

    private var isDark = false
    /**
     * Starts with the light set; setDark(true) swaps in a fresh copy of the dark set.
     */
    private var colors = ThemeColors.createDefaultColors(false)

    /** Shared paints by name, each with the key of its colour. */
    private val paints = mapOf(
        "paintChatComposeBackground" to (Paint(Paint.ANTI_ALIAS_FLAG) to key_chat_messagePanelBackground),
    )

    /**
     * Gives the shared paints their colours before first use. paints is declared above this block,
     * so it is already set when the block runs.
     */
    init {
        refreshPaints()
    }

    @JvmStatic
    fun isCurrentThemeDark(): Boolean = isDark

    /** Switches to the dark or the light set; true when the set changed. */
    @JvmStatic
    fun setDark(dark: Boolean): Boolean {
        // Returns early, so a repeated call keeps any setColor changes and repaints nothing.
        if (isDark == dark) {
            return false
        }
        isDark = dark
        // A fresh copy: switching discards colours changed by setColor, and coming back to a set
        // restores its defaults.
        colors = ThemeColors.createDefaultColors(dark)
        refreshPaints()
        return true
    }

    private fun refreshPaints() {
        // Each paint is set from its own key, so paints follow both set switches and single
        // setColor changes.
        for ((paint, key) in paints.values) {
            paint.color = getColor(key)
        }
    }

    /** The current set's colour; 0 for a key that is no theme colour. */
    @JvmStatic
    fun getColor(key: Int): Int = colors.getOrElse(key) { 0 }

    /** Asks the provider first; without one, the current set answers. */
    @JvmStatic
    fun getColor(key: Int, provider: ResourcesProvider?): Int = provider?.getColor(key) ?: getColor(key)

    /** Sets a key's colour in the current set, until the set switches. */
    @JvmStatic
    fun setColor(key: Int, color: Int) {
        // Keys outside the set are ignored: negative keys, and keys at colorsCount or above such
        // as key_wallpaperFileOffset. A provider-only key therefore never gets stored.
        if (key in colors.indices) {
            colors[key] = color
            refreshPaints()
        }
    }

    /**
     * Returns null for an unknown paint name.
     */
    @JvmStatic
    fun getThemePaint(paintKey: String): Paint? = paints[paintKey]?.first

    /** The accent that notifications show. */
    @JvmStatic
    fun getDefaultAccent(): Int = getColor(key_featuredStickers_addButton)

    /**
     * Fills [colors] with shades around [color], the hue turning evenly from 20 degrees below it
     * to 20 degrees above; a single shade is the colour itself.
     */
    @JvmStatic
    fun getAccentColors(color: Int, colors: IntArray) {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        val hue = hsv[0]
        for (i in colors.indices) {
            // t runs evenly from -1 to 1 across the array. For 3 slots t is -1, 0 and 1, giving
            // hues of hue-20, hue and hue+20; a single slot gets t = 0.
            val t = if (colors.size > 1) i * 2f / (colors.size - 1) - 1f else 0f
            // Adding 360 before the modulo keeps the hue non-negative. For example, hue 10 at t =
            // -1 gives (10 - 20 + 360) % 360 = 350.
            hsv[0] = (hue + t * 20f + 360f) % 360f
            // Saturation and value stay the same, and the input's alpha is put back because the
            // HSV array carries none.
            colors[i] = Color.HSVToColor(Color.alpha(color), hsv)
        }
    }

    /** A ripple of [color], within a 20dp circle or over the whole view by [maskType]. */
    @JvmStatic
    @JvmOverloads
    fun createSelectorDrawable(color: Int, maskType: Int = RIPPLE_MASK_CIRCLE_20DP): Drawable {
        // The mask's colour only marks where the ripple may draw. Any type but the circle gets an
        // opaque mask over the full bounds.
        val mask = if (maskType == RIPPLE_MASK_CIRCLE_20DP) CircleMask(AndroidUtilities.dp(20f)) else ColorDrawable(Color.WHITE)
        // There is no content layer, so the view shows nothing at rest and only the ripple when
        // pressed.
        return RippleDrawable(ColorStateList.valueOf(color), null, mask)
    }

    /** A list row's ripple, over the white window colour when [whiteBackground]. */
    @JvmStatic
    fun getSelectorDrawable(whiteBackground: Boolean): Drawable {
        val content = if (whiteBackground) ColorDrawable(getColor(key_windowBackgroundWhite)) else null
        // Colours are read from the current set when this is called, so a later set switch does
        // not recolour drawables already made.
        return RippleDrawable(ColorStateList.valueOf(getColor(key_listSelector)), content, ColorDrawable(Color.WHITE))
    }

    /** Recolours a selector's ripple ([selected]) or its resting content. */
    @JvmStatic
    fun setSelectorDrawableColor(drawable: Drawable?, color: Int, selected: Boolean) {
        // Drawables of any other type are left unchanged.
        if (drawable !is RippleDrawable) {
            return
        }
        if (selected) {
            drawable.setColor(ColorStateList.valueOf(color))
        } else if (drawable.numberOfLayers > 0 && drawable.getId(0) != android.R.id.mask) {
            drawable.getDrawable(0).setTint(color)
        }
    }

    /** A circle of [size] in [defaultColor] that ripples in [pressedColor]. */
    @JvmStatic
    fun createSimpleSelectorCircleDrawable(size: Int, defaultColor: Int, pressedColor: Int): Drawable {
        val circle = ShapeDrawable(OvalShape()).apply {
            intrinsicWidth = size
            intrinsicHeight = size
            paint.color = defaultColor
        }
        val mask = ShapeDrawable(OvalShape()).apply { paint.color = Color.WHITE }
        // The oval drawn in defaultColor is the resting fill, and the white oval mask keeps the
        // pressed ripple round.
        return RippleDrawable(ColorStateList.valueOf(pressedColor), circle, mask)
    }

    /** Nothing to do here: no attach button drawables live in the theme; each view reads its colours. */
    @JvmStatic
    fun refreshAttachButtonsColors() {
    }

    object AdaptiveRipple {
        /**
         * A rounded rectangle filled with the key's colour, whose ripple is dark over a light fill
         * and light over a dark one.
         */
        @JvmStatic
        fun filledRectAccentByKey(key: Int, radius: Float): Drawable {
            val color = getColor(key)
            // The radius is given in dp and converted once, so the content and the mask round
            // alike.
            val r = AndroidUtilities.dp(radius).toFloat()
            val content = GradientDrawable().apply {
                cornerRadius = r
                setColor(color)
            }
            val mask = GradientDrawable().apply {
                cornerRadius = r
                setColor(Color.WHITE)
            }
            // A luminance above 0.5 counts as a light fill and gets a black ripple at alpha 0x1a
            // (about 10%). Otherwise the ripple is white at alpha 0x33 (about 20%).
            val ripple = if (Color.luminance(color) > 0.5f) 0x1a000000 else 0x33ffffff
            return RippleDrawable(ColorStateList.valueOf(ripple), content, mask)
        }
    }

    /** Limits a ripple to a circle of [radius] around the centre. */
    private class CircleMask(private val radius: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

        override fun draw(canvas: Canvas) {
            // The circle is centred in the bounds with a fixed pixel radius. A view smaller than
            // the circle cuts it at the edges, and a larger view does not make it grow.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius.toFloat(), paint)
        }

        override fun setAlpha(alpha: Int) {
            // Alpha and the colour filter go to the paint, so the framework's calls affect the
            // mask as it draws.
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        /**
         * Reported as translucent because only the circle is drawn.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
