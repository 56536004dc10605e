/*
 * Builds a vertical card with a title, a grey info line and a full-width invite button, and
 * optionally a close button beside the title. Every color-dependent property is set inside a
 * theme.add block keyed by its color key. Such a block applies the property at once and stays
 * stored in the Delegate, and getThemeDescriptions exports the blocks so theme updates reapply
 * them. Colors resolve through getThemedColor with the cell's own resources provider, and
 * headerLike only switches the key shared by the title and the close icon.
 */
package org.telegram.ui.Cells

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController.getString
import org.telegram.messenger.LocaleController.isRTL
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.ActionBar.ThemeView
import org.telegram.ui.Components.LayoutHelper

/**
 * padding sets the horizontal margins of every row. A null onCloseClick removes the close button
 * and its row, while onInviteClick is always attached to the button.
 */
@SuppressLint("ViewConstructor")
class DonationGratitudeCell(
    context: Context,
    padding: Int,
    headerLike: Boolean,
    private val resourcesProvider: Theme.ResourcesProvider?,
    onInviteClick: Runnable,
    onCloseClick: Runnable?,
) : LinearLayout(context), ThemeView.ColorProvider {

    private val theme = ThemeView.Delegate()

    /**
     * Implementing ColorProvider lets the color extension inside theme.add blocks resolve keys
     * through this cell's resources provider.
     */
    override fun getThemedColor(key: Int) =
        Theme.getColor(key, resourcesProvider)

    init {
        orientation = VERTICAL

        // With a close button this key drives both the title text and the icon tint, so Delegate
        // chains the two blocks under one key.
        val headerColorKey = if (headerLike) Theme.key_windowBackgroundWhiteBlueHeader
        else Theme.key_windowBackgroundWhiteBlackText

        val title = TextView(context).apply {
            theme.add(headerColorKey) {
                // this@DonationGratitudeCell makes the cell the ColorProvider for the color
                // extension. The block runs once on add and again on each theme update.
                setTextColor(this@DonationGratitudeCell.color)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL or if (isRTL) Gravity.RIGHT else Gravity.LEFT
            text = getString(R.string.DonationGratitude)
        }
        if (onCloseClick != null) {
            val titleBlock = LinearLayout(context).apply { orientation = HORIZONTAL }
            // The row's top margin of 5 plus the title's 10 gives the same 15 above the title as
            // the layout without a close button.
            addView(titleBlock, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                0f, 5f, 0f, 0f,
            ))
            val closeButton = ImageView(context).apply {
                theme.add(Theme.key_listSelector) {
                    // The drawable is rebuilt on each update, because the color is passed in only
                    // when it is created.
                    background = Theme.createSelectorDrawable(this@DonationGratitudeCell.color)
                }
                theme.add(headerColorKey) {
                    // MULTIPLY tints the close icon with the same color as the title.
                    colorFilter = PorterDuffColorFilter(this@DonationGratitudeCell.color, PorterDuff.Mode.MULTIPLY)
                }
                scaleType = ImageView.ScaleType.CENTER
                setImageResource(R.drawable.ic_close_white)
                setOnClickListener { onCloseClick.run() }
            }
            // Close button goes first in RTL, last otherwise
            for (i in 0 until 2) {
                // In LTR, i=0 gives (true == false), so the title goes first, and i=1 gives (false
                // == false), so the close button follows. RTL reverses this.
                if (i == 0 == isRTL)
                    // The button is 48 wide with an outer margin of padding minus 16, so padding
                    // 21 leaves 5 toward the edge, and the inner side gets 0.
                    titleBlock.addView(closeButton, LayoutHelper.createLinear(
                        48, LayoutHelper.MATCH_PARENT,
                        0f, Gravity.CENTER_VERTICAL,
                        if (isRTL) padding - 16 else 0, 0,
                        if (isRTL) 0 else padding - 16, 0,
                    ))
                else
                    titleBlock.addView(title, LayoutHelper.createLinear(
                        0, LayoutHelper.WRAP_CONTENT,
                        1f, Gravity.CENTER_VERTICAL,
                        padding, 10, padding, 10,
                    ))
            }
        } else
            addView(title, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                padding.toFloat(), 15f, padding.toFloat(), 10f
            ))

        val info = TextView(context).apply {
            theme.add(Theme.key_windowBackgroundWhiteGrayText2) {
                setTextColor(this@DonationGratitudeCell.color)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            gravity = Gravity.CENTER_VERTICAL or if (isRTL) Gravity.RIGHT else Gravity.LEFT
            text = getString(R.string.DonationGratitudeInfo)
        }
        addView(
            info, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                padding.toFloat(), 0f, padding.toFloat(), 0f
            )
        )

        val button = TextView(context).apply {
            theme.add(Theme.key_featuredStickers_addButton) {
                // This block does not read color. It rebuilds the drawable by key on each update
                // so the button follows the current color.
                background = Theme.AdaptiveRipple.filledRectAccentByKey(
                    Theme.key_featuredStickers_addButton, 4f
                )
            }
            theme.add(Theme.key_featuredStickers_buttonText) {
                setTextColor(this@DonationGratitudeCell.color)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
            isSingleLine = true
            gravity = Gravity.CENTER
            text = getString(R.string.DonationGratitudeInvite)
            setOnClickListener { onInviteClick.run() }
        }
        addView(
            button, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, 40,
                padding.toFloat(), 17f, padding.toFloat(), 20f
            )
        )
    }

    fun getThemeDescriptions(list: MutableList<ThemeDescription>) {
        // Adds one description per distinct key registered in init, so headerColorKey counts once
        // even when it drives two properties.
        theme.addDescriptions(list)
    }
}
