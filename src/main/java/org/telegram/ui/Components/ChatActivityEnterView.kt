/*
 * Builds a one-row compose bar and keeps two pieces of state in step. Typing toggles the send
 * button against the empty audio/video slot through checkSendButton, and a CustomDelegate can
 * refuse or take over each step; tapping send hands the text to that delegate and clears the
 * field. The emoji grid is created on first use inside the size-notifying parent and sized from a
 * keyboard height remembered in onLayout. showPopup and hidePopup trade the grid against the
 * keyboard and slide the panel when no keyboard covers the change, while onPause, onResume and
 * onDestroy are for the host screen to call.
 */
package org.telegram.ui.Components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ChatActivity

/**
 * A message input: an emoji button, a text field, an attach button and a send button that takes
 * the place of the audio/video slot while there is text. The emoji panel is its popup: it is added
 * to the parent layout, takes the keyboard's height and replaces the keyboard while shown.
 *
 * The chat fragment is not needed by this input, and its only user is a chat input (isChat).
 */
open class ChatActivityEnterView(
    activity: Activity?,
    private val sizeNotifierLayout: SizeNotifierFrameLayout,
    @Suppress("UNUSED_PARAMETER") chatActivity: ChatActivity?,
    @Suppress("UNUSED_PARAMETER") isChat: Boolean,
    private val resourcesProvider: Theme.ResourcesProvider?,
) : FrameLayout(activity ?: sizeNotifierLayout.context) {

    /**
     * This input calls only didPressAttachButton, on an attach tap, and
     * bottomPanelTranslationYChanged, on every frame of the panel slide.
     */
    interface ChatActivityEnterViewDelegate {
        fun onMessageSend(message: CharSequence?, notify: Boolean, scheduleDate: Int)
        fun onSwitchRecordMode(videoMode: Boolean)
        fun onPreAudioVideoRecord()
        fun needStartRecordVideo(state: Int, notify: Boolean, scheduleDate: Int)
        fun needChangeVideoPreviewState(state: Int, seekProgress: Float)
        fun needStartRecordAudio(status: Int)
        fun needShowMediaBanHint()
        fun onStickersExpandedChange()
        fun onWindowSizeChanged(size: Int)
        fun onStickersTab(opened: Boolean)
        fun didPressAttachButton()
        fun bottomPanelTranslationYChanged(translation: Float)
        fun onAttachButtonHidden()
        fun onAttachButtonShow()
        fun onMessageEditEnd(loading: Boolean)
        fun onTextSelectionChanged(start: Int, end: Int)
        fun onTextSpansChanged(text: CharSequence?)
        fun onUpdateSlowModeButton(button: View?, show: Boolean, time: CharSequence?)
        fun onSendLongClick()
        fun onAudioVideoInterfaceUpdated()
        fun onTextChanged(text: CharSequence?, big: Boolean)
        fun needSendTyping()
    }

    /**
     * Lets a delegate take over the send button. Each hook returns whether the step goes ahead
     * (onShowSend, onHideSend, onHideSendStart) or whether the delegate handled it (onHideSendEnd,
     * onSendMedia). Typed text goes only to onSendMessage; its result, like onSetup's, is not read.
     */
    interface CustomDelegate {
        /**
         * Called from setDelegate with the send button, so the delegate can restyle that view.
         */
        fun onSetup(sendButton: View): Boolean
        fun onShowSend(): Boolean
        fun onHideSend(): Boolean
        /**
         * Receives the animator list before it is played and may change it; false skips the
         * animation and applies the end step at once.
         */
        fun onHideSendStart(animators: ArrayList<Animator>): Boolean
        /**
         * True means the delegate handled the end, and the send button is then left visible.
         */
        fun onHideSendEnd(): Boolean
        fun onSendMessage(message: String, list: ArrayList<*>?): Boolean
        /**
         * True keeps the content; false makes sendMedia release its URI permission and refuse it.
         */
        fun onSendMedia(inputContent: InputContentInfoCompat): Boolean
    }

    private var delegate: ChatActivityEnterViewDelegate? = null
    /**
     * The same object as delegate when it also implements CustomDelegate, otherwise null; it is
     * set only in setDelegate and cleared in onDestroy.
     */
    private var customDelegate: CustomDelegate? = null

    /** With blur allowed the panel is drawn slightly translucent over what lies beneath it. */
    var allowBlur = true

    private val emojiButton = ImageView(context)
    private val messageEditText: EditText = MessageEditText(context)
    private val attachButton = ImageView(context)
    /**
     * Starts hidden at 0.1 scale; after init only checkSendButton shows or hides it.
     */
    private val sendButton = ImageView(context)

    /** The slot the send button replaces; this input records nothing, so the slot stays empty. */
    protected val audioVideoButtonContainer = FrameLayout(context)

    /**
     * Holds the requested state and is set before a CustomDelegate is asked, so a refused show or
     * hide still counts and is not asked again until the text state flips back.
     */
    private var isSendShown = false
    /**
     * The one running show or hide animation, cancelled before the next one begins.
     */
    private var sendAnimator: Animator? = null

    /**
     * Created on the first showPopup and kept, hidden when not in use, until onDestroy removes it
     * from the parent.
     */
    private var emojiView: GridView? = null
    private var isPopupShown = false
    private var panelAnimator: ValueAnimator? = null
    /**
     * Written by onPause and consumed by onResume.
     */
    private var keyboardWasOpen = false

    /** Room the popup takes below the input while the keyboard is closed. */
    var emojiPadding = 0
        private set

    init {
        // FrameLayout skips onDraw unless this is cleared, and onDraw paints the compose
        // background.
        setWillNotDraw(false)

        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        // Keeps the buttons on the bottom line as the field grows to up to six lines.
        row.gravity = Gravity.BOTTOM
        addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))

        emojiButton.scaleType = ImageView.ScaleType.CENTER
        emojiButton.setImageResource(R.drawable.input_emoji)
        emojiButton.setOnClickListener {
            // A second tap swaps the panel back for the keyboard; no slide runs, because the
            // keyboard takes the panel's place.
            if (isPopupShown) {
                hidePopup(false)
                openKeyboard()
            } else {
                showPopup()
            }
        }
        row.addView(emojiButton, LinearLayout.LayoutParams(dp(48f), dp(48f)))

        messageEditText.background = null
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        messageEditText.maxLines = 6
        messageEditText.setPadding(0, dp(11f), 0, dp(12f))
        messageEditText.hint = LocaleController.getString(R.string.TypeMessage)
        messageEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Whitespace-only text counts as empty, so the send button stays hidden for it.
                checkSendButton(s.isNotBlank())
            }
        })
        // Touching the field while the emoji panel is shown brings the keyboard back instead.
        messageEditText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && isPopupShown) {
                hidePopup(false)
            }
            // Returning false lets the field still handle the touch, placing the cursor and taking
            // focus.
            false
        }
        // Weight 1 gives the field all the width the three 48dp buttons leave.
        row.addView(messageEditText, LinearLayout.LayoutParams(0, LayoutHelper.WRAP_CONTENT, 1f))

        attachButton.scaleType = ImageView.ScaleType.CENTER
        attachButton.setImageResource(R.drawable.input_attach)
        attachButton.setOnClickListener { delegate?.didPressAttachButton() }
        row.addView(attachButton, LinearLayout.LayoutParams(dp(48f), dp(48f)))

        val sendSlot = FrameLayout(context)
        sendSlot.addView(audioVideoButtonContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT))
        sendButton.scaleType = ImageView.ScaleType.CENTER
        sendButton.setImageResource(R.drawable.input_send)
        sendButton.contentDescription = LocaleController.getString(R.string.Send)
        // These are the hide animation's end values, so the first show animates from the same
        // place.
        sendButton.visibility = GONE
        sendButton.alpha = 0f
        sendButton.scaleX = 0.1f
        sendButton.scaleY = 0.1f
        sendButton.setOnClickListener { sendMessage() }
        sendSlot.addView(sendButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT))
        row.addView(sendSlot, LinearLayout.LayoutParams(dp(48f), dp(48f)))

        // Runs last, once every view it colours exists; the panel does not exist yet and gets its
        // colour when it is created.
        updateColors()
    }

    open fun setDelegate(delegate: ChatActivityEnterViewDelegate?) {
        this.delegate = delegate
        // Setting a delegate that does not implement CustomDelegate clears any earlier custom one.
        customDelegate = delegate as? CustomDelegate
        customDelegate?.onSetup(sendButton)
    }

    fun setOverrideHint(hint: CharSequence) {
        messageEditText.hint = hint
    }

    /**
     * An identity check, so it is false until the panel has been created.
     */
    fun isPopupView(view: View): Boolean = view === emojiView

    fun isPopupShowing(): Boolean = isPopupShown

    private fun getThemedColor(key: Int): Int = Theme.getColor(key, resourcesProvider)

    fun updateColors() {
        messageEditText.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        messageEditText.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText))
        val icons = PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteGrayText2), PorterDuff.Mode.SRC_IN)
        emojiButton.colorFilter = icons
        attachButton.colorFilter = icons
        sendButton.colorFilter = PorterDuffColorFilter(getThemedColor(Theme.key_featuredStickers_addButton), PorterDuff.Mode.SRC_IN)
        // An existing panel is recoloured and its cells rebound, because getView reads the text
        // colour each time.
        emojiView?.setBackgroundColor(getThemedColor(Theme.key_chat_messagePanelBackground))
        (emojiView?.adapter as? BaseAdapter)?.notifyDataSetChanged()
        invalidate()
    }

    /** The shared compose background, which the screen's theme descriptions recolour. */
    private fun getBackgroundPaint(): Paint? =
        resourcesProvider?.getPaint(BACKGROUND_PAINT) ?: Theme.getThemePaint(BACKGROUND_PAINT)

    override fun onDraw(canvas: Canvas) {
        // The provider's paint comes first; otherwise the shared theme paint is used, and with
        // neither no background is drawn.
        val paint = getBackgroundPaint()
        if (paint != null) {
            val alpha = paint.alpha
            if (allowBlur) {
                // Alpha scales by 240/255: 255 becomes 240, and 128 becomes 120 with integer
                // division.
                paint.alpha = alpha * 0xF0 / 0xFF
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            // The paint is shared, so its alpha is put back for its other users.
            paint.alpha = alpha
        }
        super.onDraw(canvas)
    }

    private fun checkSendButton(show: Boolean) {
        if (isSendShown == show) return
        isSendShown = show
        // Cancelling runs the old animator's end listener with canceled set, so its end state is
        // not applied over the new animation.
        sendAnimator?.cancel()
        sendAnimator = null
        val custom = customDelegate
        if (show) {
            // A refused show leaves the views wherever the cancelled animation stopped; only
            // isSendShown has changed.
            if (custom != null && !custom.onShowSend()) return
            sendButton.visibility = VISIBLE
            val set = AnimatorSet()
            set.playTogether(
                ObjectAnimator.ofFloat(sendButton, ALPHA, 1f),
                ObjectAnimator.ofFloat(sendButton, SCALE_X, 1f),
                ObjectAnimator.ofFloat(sendButton, SCALE_Y, 1f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, ALPHA, 0f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, SCALE_X, 0.1f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, SCALE_Y, 0.1f),
            )
            set.duration = 150
            set.addListener(object : AnimatorListenerAdapter() {
                private var canceled = false
                override fun onAnimationCancel(animation: Animator) {
                    canceled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (sendAnimator === animation) sendAnimator = null
                    // The slot is hidden only after a complete show, so an interrupted show leaves
                    // it visible for the hide animation.
                    if (!canceled) audioVideoButtonContainer.visibility = GONE
                }
            })
            sendAnimator = set
            set.start()
        } else {
            if (custom != null && !custom.onHideSend()) return
            // Made visible before the animation so it can fade back in.
            audioVideoButtonContainer.visibility = VISIBLE
            val animators = arrayListOf<Animator>(
                ObjectAnimator.ofFloat(sendButton, ALPHA, 0f),
                ObjectAnimator.ofFloat(sendButton, SCALE_X, 0.1f),
                ObjectAnimator.ofFloat(sendButton, SCALE_Y, 0.1f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, ALPHA, 1f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, SCALE_X, 1f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, SCALE_Y, 1f),
            )
            // The end step shared by the animated path and the skipped path.
            val onEnd = {
                if (custom?.onHideSendEnd() != true) {
                    sendButton.visibility = GONE
                }
            }
            // On a false answer the views stay at their current alpha and scale, and only the end
            // step runs.
            if (custom != null && !custom.onHideSendStart(animators)) {
                onEnd()
                return
            }
            val set = AnimatorSet()
            set.playTogether(animators)
            set.duration = 150
            set.addListener(object : AnimatorListenerAdapter() {
                private var canceled = false
                override fun onAnimationCancel(animation: Animator) {
                    canceled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (sendAnimator === animation) sendAnimator = null
                    // A cancelled hide, overtaken by a show, must not hide the send button that
                    // the show just revealed.
                    if (!canceled) onEnd()
                }
            })
            sendAnimator = set
            set.start()
        }
    }

    private fun sendMessage() {
        // A blank field sends nothing.
        val text = messageEditText.text ?: return
        if (text.isBlank()) return
        val message = text.toString()
        // The entity list is built by MediaDataController for the currently selected account and
        // is sent with the plain string.
        val entities = MediaDataController.getInstance(UserConfig.selectedAccount).getEntities(arrayOf(text), false)
        customDelegate?.onSendMessage(message, entities)
        // Clearing the field fires the TextWatcher, which hides the send button again.
        messageEditText.setText("")
    }

    /** Keyboard images go to the custom delegate; without one they are refused. */
    private fun sendMedia(inputContent: InputContentInfoCompat): Boolean {
        if (customDelegate?.onSendMedia(inputContent) == true) {
            return true
        }
        // A refused item releases its URI permission, so the grant is not held on to.
        inputContent.releasePermission()
        return false
    }

    private fun getImeHeight(): Int {
        // Missing insets, as before attachment, count as no keyboard.
        val insets = ViewCompat.getRootWindowInsets(this) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The keyboard's height is remembered so the emoji panel can take its place.
        val imeHeight = getImeHeight()
        // A bottom inset of 20dp or less is treated as no keyboard; showPopup and onPause use the
        // same threshold.
        if (imeHeight > dp(20f)) {
            // keyboardHeight lives in the companion, so every input shares the last height seen.
            keyboardHeight = imeHeight
        }
    }

    private fun showPopup() {
        val keyboardOpen = getImeHeight() > dp(20f)
        var view = emojiView
        if (view == null) {
            view = createEmojiView()
            emojiView = view
            // These are bottom-gravity FrameLayout params, so the grid sits at the foot of the
            // parent.
            sizeNotifierLayout.addView(view, FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, keyboardHeight, Gravity.BOTTOM))
        } else {
            // The height is refreshed on every show, since the keyboard may have changed height
            // since the grid was created.
            view.layoutParams.height = keyboardHeight
        }
        view.visibility = VISIBLE
        isPopupShown = true
        emojiPadding = keyboardHeight
        // The keyboard is hidden after the panel is made visible, so the panel is already in place
        // when the keyboard goes.
        hideKeyboard()
        sizeNotifierLayout.requestLayout()
        // With the keyboard closed the input rises by the panel's height, so it slides up.
        if (!keyboardOpen) {
            animatePanel(keyboardHeight.toFloat())
        }
    }

    fun hidePopup(animated: Boolean) {
        if (!isPopupShown) return
        isPopupShown = false
        // Read before it is zeroed: it is the distance the slide starts from.
        val height = emojiPadding
        emojiView?.visibility = GONE
        emojiPadding = 0
        // Layout is requested before the slide, which waits for that layout's pre-draw.
        sizeNotifierLayout.requestLayout()
        // The input drops by the panel's height, so it slides down from where it was.
        if (animated) {
            animatePanel(-height.toFloat())
        }
    }

    /** Moves the panel from the given offset back to its place, starting with the next layout. */
    private fun animatePanel(from: Float) {
        // A running slide is stopped before a new one is queued.
        panelAnimator?.cancel()
        panelAnimator = null
        val observer = viewTreeObserver
        // The slide starts at the next pre-draw, after the requested layout has moved the views to
        // their final places, so the offset is measured from there.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removes itself so it runs once; removing from a dead observer would throw, hence
                // the isAlive check.
                if (observer.isAlive) observer.removeOnPreDrawListener(this)
                val animator = ValueAnimator.ofFloat(from, 0f)
                animator.duration = 200
                animator.interpolator = CubicBezierInterpolator.DEFAULT
                animator.addUpdateListener {
                    val value = it.animatedValue as Float
                    emojiView?.translationY = value
                    delegate?.bottomPanelTranslationYChanged(value)
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (panelAnimator === animation) panelAnimator = null
                    }
                })
                panelAnimator = animator
                // The start offset is applied before the first frame, so the moved view is drawn
                // at its old place rather than its new one.
                emojiView?.translationY = from
                delegate?.bottomPanelTranslationYChanged(from)
                animator.start()
                // True lets this frame draw.
                return true
            }
        })
    }

    private fun createEmojiView(): GridView {
        val grid = GridView(context)
        // Columns are 44dp, auto-fitted and stretched to fill the width.
        grid.columnWidth = dp(44f)
        grid.numColumns = GridView.AUTO_FIT
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.setPadding(dp(4f), dp(4f), dp(4f), dp(4f))
        // With clipToPadding off, cells scroll through the 4dp padding instead of being cut at it.
        grid.clipToPadding = false
        grid.setBackgroundColor(getThemedColor(Theme.key_chat_messagePanelBackground))
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = emoji.size
            override fun getItem(position: Int) = emoji[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Recycled cells keep their setup; only colour and text are set again below.
                val cell = convertView as? TextView ?: TextView(parent!!.context).also {
                    it.gravity = Gravity.CENTER
                    it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
                    it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44f))
                }
                cell.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
                cell.text = emoji[position]
                return cell
            }
        }
        grid.setOnItemClickListener { _, _, position, _ ->
            val text = messageEditText.text
            // Without a selection the positions are -1, so the emoji goes in at 0.
            val start = messageEditText.selectionStart.coerceAtLeast(0)
            val end = messageEditText.selectionEnd.coerceAtLeast(0)
            // min and max allow a reversed selection: a selection from 5 back to 2 replaces
            // positions 2 to 5 with the emoji.
            text.replace(minOf(start, end), maxOf(start, end), emoji[position])
        }
        return grid
    }

    private fun openKeyboard() {
        // The field takes focus first, since the keyboard shows for the focused view.
        messageEditText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(messageEditText.windowToken, 0)
    }

    /** The keyboard is closed while the screen is paused and opened again on resume. */
    fun onPause() {
        // Remembered only when the field had focus and the keyboard was up.
        keyboardWasOpen = messageEditText.hasFocus() && getImeHeight() > dp(20f)
        hideKeyboard()
    }

    fun onResume() {
        if (keyboardWasOpen) {
            keyboardWasOpen = false
            // Posted to the field's queue, so it runs after the current resume work.
            messageEditText.post { openKeyboard() }
        }
    }

    fun onDestroy() {
        sendAnimator?.cancel()
        // Cancelled animations skip their end steps and report no more panel offsets.
        panelAnimator?.cancel()
        hideKeyboard()
        // The panel lives in the parent rather than in this view, so it is removed from there.
        emojiView?.let { sizeNotifierLayout.removeView(it) }
        emojiView = null
        isPopupShown = false
        emojiPadding = 0
        delegate = null
        // Both delegates are dropped so that no callback reaches the host after destruction.
        customDelegate = null
    }

    @SuppressLint("AppCompatCustomView")
    private inner class MessageEditText(context: Context) : EditText(context) {
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
            val connection = super.onCreateInputConnection(outAttrs) ?: return null
            EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
            // The wrapper that hands over InputContentInfoCompat, which the custom delegate takes.
            @Suppress("DEPRECATION")
            return InputConnectionCompat.createWrapper(connection, outAttrs) { info, flags, _ ->
                if (Build.VERSION.SDK_INT >= 25 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    // On API 25 and up with the read flag set, the grant must be requested first;
                    // a failure refuses the content.
                    try {
                        info.requestPermission()
                    } catch (e: Exception) {
                        return@createWrapper false
                    }
                }
                // The result tells the keyboard whether the content was taken.
                sendMedia(info)
            }
        }
    }

    /**
     * colorKeys matches the getThemedColor calls in updateColors and createEmojiView; a new colour
     * needs a key there for theme changes to repaint it.
     */
    companion object {
        /** The colours this input reads, for the screens that list its theme descriptions. */
        val colorKeys = intArrayOf(
            Theme.key_chat_messagePanelBackground,
            Theme.key_windowBackgroundWhiteBlackText,
            Theme.key_windowBackgroundWhiteHintText,
            Theme.key_windowBackgroundWhiteGrayText2,
            Theme.key_featuredStickers_addButton,
        )

        /**
         * The name under which both the resources provider and the theme are asked for the
         * background paint.
         */
        private const val BACKGROUND_PAINT = "paintChatComposeBackground"

        /** Until a keyboard has been seen, the emoji panel takes this height. */
        private var keyboardHeight = dp(200f)

        /** The faces block of emoji, one per cell. */
        private val emoji: List<String> = (0x1F600..0x1F64F).map { String(Character.toChars(it)) }
    }
}
