/*
 * Shows a rounded dialog that is assembled only in onCreate. The Builder writes its settings
 * straight into the private fields of one AlertDialog, and onCreate reads them to build a vertical
 * layout: an optional animation band, an optional message, then a right-aligned row of buttons.
 * Settings must be made before the dialog is first shown, because onCreate reads the fields only
 * when the dialog is created. addButton skips any button with no text, and every button it adds
 * calls its listener and then dismisses the dialog.
 */
package org.telegram.ui.ActionBar

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView

/**
 * A dialog with an optional animation on a coloured band at the top, a message and up to two
 * buttons; a button runs its listener and closes the dialog.
 */
class AlertDialog(context: Context) : Dialog(context) {

    /**
     * Zero means no animation band. Any nonzero value is passed to the image view as the animation
     * resource.
     */
    private var topAnimationId = 0
    private var topAnimationSize = 0
    private var topAnimationAutoRepeat = false
    private var topBackgroundColor = 0
    private var message: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeText: CharSequence? = null
    private var negativeListener: DialogInterface.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same 10dp radius rounds the whole card and the band's top corners, so their edges
        // line up.
        val radius = AndroidUtilities.dp(10f).toFloat()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.background = GradientDrawable().apply {
            cornerRadius = radius
            setColor(Theme.getColor(Theme.key_dialogBackground))
        }
        if (topAnimationId != 0) {
            val top = FrameLayout(context)
            top.background = GradientDrawable().apply {
                // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and
                // bottom-left. The first four values round only the top two corners, so the band's
                // bottom edge stays square where the message starts.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                setColor(topBackgroundColor)
            }
            val image = RLottieImageView(context)
            image.setAnimation(topAnimationId, topAnimationSize, topAnimationSize)
            // The safe call skips the repeat setting when the view holds no animated drawable.
            image.animatedDrawable?.autoRepeat = topAnimationAutoRepeat
            image.playAnimation()
            // The animation is centred in a band whose height is fixed at 122, whatever the
            // animation's size.
            top.addView(image, LayoutHelper.createFrame(topAnimationSize, topAnimationSize, Gravity.CENTER, 0f, 0f, 0f, 0f))
            root.addView(top, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 122))
        }
        // With no message there is no text view at all, only the band and the buttons.
        message?.let {
            val text = TextView(context)
            text.text = it
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            text.setTextColor(Theme.getColor(Theme.key_dialogTextBlack))
            root.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24f, 20f, 24f, 4f))
        }
        val buttons = LinearLayout(context)
        buttons.gravity = Gravity.END
        // Negative is added before positive, so with END gravity the positive button sits at the
        // right edge and the negative one sits to its left.
        addButton(buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE)
        addButton(buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE)
        root.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 8f, 8f, 8f, 8f))
        setContentView(root)
        window?.let {
            // Colour 0 gives a transparent window background, so the root's rounded corners show
            // instead of a rectangle.
            it.setBackgroundDrawable(GradientDrawable().apply { setColor(0) })
            // The width is fixed at 300dp and the height follows the content.
            it.setLayout(AndroidUtilities.dp(300f), LayoutHelper.WRAP_CONTENT)
        }
    }

    private fun addButton(layout: LinearLayout, text: CharSequence?, listener: DialogInterface.OnClickListener?, which: Int) {
        // A null text means the button was never set, so no view is added and its listener is
        // never used.
        text ?: return
        val button = TextView(context)
        // Upper-casing uses the device's default locale, so that locale's case rules apply.
        button.text = text.toString().uppercase(Locale.getDefault())
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        button.typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
        button.setTextColor(Theme.getColor(Theme.key_dialogButton))
        button.gravity = Gravity.CENTER
        button.minWidth = AndroidUtilities.dp(64f)
        button.setPadding(AndroidUtilities.dp(10f), 0, AndroidUtilities.dp(10f), 0)
        button.background = Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), Theme.RIPPLE_MASK_ALL)
        // The listener runs first, while the dialog is still showing. The dialog then always
        // closes, even when no listener was given.
        button.setOnClickListener {
            listener?.onClick(this, which)
            dismiss()
        }
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36))
    }

    /**
     * The dialog is made when the builder is made, and create returns that same instance. Setter
     * calls after create still change it, but they show only if made before the dialog is first
     * shown.
     */
    class Builder(context: Context) {
        private val dialog = AlertDialog(context)

        /** An animation of [size] dp on a band of [backgroundColor], played once or repeated. */
        fun setTopAnimation(resId: Int, size: Int, autoRepeat: Boolean, backgroundColor: Int): Builder {
            // A resId of 0 leaves the band out, because onCreate checks for it.
            dialog.topAnimationId = resId
            dialog.topAnimationSize = size
            dialog.topAnimationAutoRepeat = autoRepeat
            dialog.topBackgroundColor = backgroundColor
            return this
        }

        fun setMessage(message: CharSequence?): Builder {
            dialog.message = message
            return this
        }

        /**
         * A null text leaves out the button. A null listener with a text gives a button that only
         * closes the dialog.
         */
        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder {
            dialog.positiveText = text
            dialog.positiveListener = listener
            return this
        }

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder {
            dialog.negativeText = text
            dialog.negativeListener = listener
            return this
        }

        fun create(): AlertDialog = dialog
    }
}
