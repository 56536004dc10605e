package org.telegram.ui.Components

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.Feature
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme

/**
 * A sheet at the bottom of the screen: the gallery to pick photos and videos from, and below it a
 * comment field with a send button. Sending goes to the delegate; the sheet keeps what was typed
 * and picked until it is dismissed as sent. The screen that opens it sets neither forceDarkTheme
 * nor showingFromDialog, so the sheet takes the screen's colours and dims the screen.
 */
class ChatAttachAlert(
    context: Context,
    parentFragment: BaseFragment,
    @Suppress("UNUSED_PARAMETER") forceDarkTheme: Boolean,
    @Suppress("UNUSED_PARAMETER") showingFromDialog: Boolean,
    needCamera: Boolean,
    private val resourcesProvider: Theme.ResourcesProvider?,
) : Dialog(context) {

    fun interface ChatAttachViewDelegate {
        fun didPressedButton(button: Int, arg: Boolean, notify: Boolean, scheduleDate: Int, forceDocument: Boolean)
    }

    private var delegate: ChatAttachViewDelegate? = null

    val photoLayout = ChatAttachAlertPhotoLayout(context, parentFragment, needCamera, resourcesProvider)
    val commentTextView: EditText = EditText(context)
    private val sendButton = ImageView(context)
    private val containerView = LinearLayout(context)

    private var isPaused = false

    init {
        containerView.orientation = LinearLayout.VERTICAL
        containerView.addView(photoLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val commentRow = LinearLayout(context)
        commentRow.orientation = LinearLayout.HORIZONTAL
        commentRow.gravity = Gravity.BOTTOM
        commentTextView.background = null
        commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        commentTextView.maxLines = 5
        commentTextView.setPadding(dp(16f), dp(12f), dp(8f), dp(12f))
        commentRow.addView(commentTextView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        sendButton.scaleType = ImageView.ScaleType.CENTER
        sendButton.setImageResource(R.drawable.input_send)
        sendButton.contentDescription = LocaleController.getString(R.string.Send)
        sendButton.setOnClickListener {
            delegate?.didPressedButton(BUTTON_SEND, true, true, 0, false)
        }
        commentRow.addView(sendButton, LinearLayout.LayoutParams(dp(48f), dp(48f)))
        containerView.addView(commentRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))

        checkColors()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(containerView)
        val window = window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.BOTTOM)
        // The gallery takes most of the screen; the keyboard pushes the comment field up.
        val height = (context.resources.displayMetrics.heightPixels * 0.7f).toInt()
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height)
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun setDelegate(delegate: ChatAttachViewDelegate?) {
        this.delegate = delegate
    }

    /** The comment field asks for a post or for a comment. */
    fun setSocialEditor(isPost: Boolean) {
        commentTextView.hint = LocaleController.getString(if (isPost) R.string.SocialPostHint else R.string.SocialCommentHint)
    }

    /**
     * Readies the kept sheet for another show: the theme may have changed since the last one, and
     * the gallery starts from its newest entries. None of the sheet's parts depends on the
     * opening screen's features.
     */
    fun init(@Suppress("UNUSED_PARAMETER") features: Feature.Provider) {
        checkColors()
        photoLayout.scrollToTop()
    }

    private fun getThemedColor(key: Int) = Theme.getColor(key, resourcesProvider)

    fun checkColors() {
        val background = GradientDrawable()
        background.setColor(getThemedColor(Theme.key_windowBackgroundWhite))
        val radius = dp(12f).toFloat()
        background.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        containerView.background = background
        commentTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        commentTextView.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText))
        sendButton.colorFilter = PorterDuffColorFilter(getThemedColor(Theme.key_featuredStickers_addButton), PorterDuff.Mode.SRC_IN)
        photoLayout.checkColors()
    }

    /** Dismissed as sent: what was typed and picked is cleared for the next show. */
    fun dismiss(sent: Boolean) {
        if (sent) {
            commentTextView.setText("")
            photoLayout.clearSelection()
        }
        dismiss()
    }

    /** The camera's result lands in the gallery while paused, so it is read again on resume. */
    fun onResume() {
        if (isPaused) {
            isPaused = false
            if (isShowing) {
                photoLayout.loadGalleryPhotos()
            }
        }
    }

    fun onPause() {
        isPaused = true
    }

    /**
     * A camera grant continues the camera cell's tap. Rechecking what is allowed is left to the
     * photo layout's checkStorage and checkCamera.
     */
    fun onRequestPermissionsResultFragment(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
        if (requestCode == ChatAttachAlertPhotoLayout.REQUEST_CAMERA) {
            photoLayout.onCameraPermissionResult(grantResults?.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    fun onDestroy() {
        if (isShowing) dismiss()
        delegate = null
        photoLayout.onDestroy()
    }

    companion object {
        /** The delegate's button for send. */
        const val BUTTON_SEND = 7
    }
}
