/*
 * Builds a fixed-height title row: one text line styled once at construction, placed in a frame
 * whose measured height is always 46dp.
 */
package org.telegram.ui.Cells

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

/** A section's title row, 46dp high. */
class HeaderCell(context: Context) : FrameLayout(context) {
    /**
     * Public, so callers can restyle the title beyond what setText offers.
     */
    val textView = TextView(context)

    init {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        textView.typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader))
        // Long titles stay on one line and end in an ellipsis instead of growing the row.
        textView.isSingleLine = true
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START or Gravity.TOP, 21f, 15f, 21f, 0f))
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is ignored and the width spec passed through, so the text sits
        // 15dp from the top of a row that is always 46dp high.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(46f), MeasureSpec.EXACTLY))
    }
}
