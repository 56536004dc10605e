/*
 * Wraps the chat input bar so that text, pasted media and the attach button reach callbacks set by
 * the owner, and the record button stays hidden. The delegate is built once and installed in init.
 * Any delegate call not handled here goes to a shared proxy whose every call returns null. The
 * send button is kept visible, and its alpha encodes its state. The base class drives that state
 * through the onSetup, onShowSend/onHideSend and onHideSendStart/onHideSendEnd hooks.
 */
package org.telegram.ui.Social

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.inputmethod.InputContentInfoCompat
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.SendMessagesHelper.SendingMediaInfo
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.SizeNotifierFrameLayout

internal class InputView(private val fragment: BaseFragment, parent: SizeNotifierFrameLayout) :
    ChatActivityEnterView(
        fragment.parentActivity,
        parent,
        null,
        true,
        fragment.resourceProvider
    ) {
    /**
     * Alpha is the only record of state: 0 after setup, 0.5 when disabled and 1 when fully
     * enabled. `view` is lateinit and assigned only in onSetup, so any member used before setup
     * throws UninitializedPropertyAccessException.
     */
    private val sendButton = object {
        lateinit var view: View

        // These are exact float comparisons, so while an animation is between values both checks
        // are false.
        val isEnabledCompletely get() = view.alpha == 1F
        val isDisabledCompletely get() = view.alpha == 0.5F

        fun createDisableAnimator(): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, FrameLayout.ALPHA, 0.5F)
        }

        fun applyDisabledState() {
            view.alpha = 0.5F
        }

        fun applyIncompleteState() {
            view.alpha = 0F
        }
    }
    var onOpenAttach: (() -> Unit)? = null
    var onSendMessage: ((String, List<Any?>?) -> Unit)? = null
    var onSendMedia: ((SendingMediaInfo) -> Unit)? = null

    /**
     * Kotlin `by` delegation sends every interface method not overridden here to proxyDelegate.
     */
    private val delegate = object : ChatActivityEnterViewDelegate by proxyDelegate, CustomDelegate {
        // The record container is hidden and the send button is forced visible with alpha 0. This
        // leaves onShowSend true (0 ≠ 1) and onHideSend true (0 ≠ 0.5).
        override fun onSetup(sendButton: View): Boolean {
            audioVideoButtonContainer.visibility = GONE
            this@InputView.sendButton.apply {
                view = sendButton
                view.visibility = VISIBLE
                view.setOnLongClickListener(null)
                applyIncompleteState()
            }
            return true
        }

        // Returns true unless alpha is already exactly 1.
        override fun onShowSend(): Boolean {
            return !sendButton.isEnabledCompletely
        }

        // After onHideSendEnd sets alpha to 0.5, this returns false until alpha changes again.
        override fun onHideSend(): Boolean {
            return !sendButton.isDisabledCompletely
        }

        // Removes the base class's animators that target the record container or the send button,
        // so they are not scaled or faded away. A single fade to 0.5 is added in their place.
        // Removal goes through the iterator, because removing from the list during the loop would
        // throw ConcurrentModificationException.
        override fun onHideSendStart(animators: java.util.ArrayList<Animator>): Boolean {
            audioVideoButtonContainer.visibility = GONE

            val iterator = animators.iterator()
            while (iterator.hasNext()) {
                val animator = iterator.next()
                if (animator !is ObjectAnimator) {
                    continue
                }
                if (animator.target == audioVideoButtonContainer || animator.target == sendButton.view) {
                    iterator.remove()
                }
            }
            animators.add(sendButton.createDisableAnimator())
            return true
        }

        // Restores full scale and visibility in case any scaling was applied, then fixes alpha at
        // 0.5 so isDisabledCompletely holds.
        override fun onHideSendEnd(): Boolean {
            audioVideoButtonContainer.visibility = GONE
            sendButton.view.apply {
                visibility = VISIBLE
                scaleX = 1F
                scaleY = 1F
            }
            sendButton.applyDisabledState()
            return true
        }

        // This pass-through and the ones after it forward to the proxy, so they do nothing.
        override fun onMessageSend(
            message: CharSequence?,
            notify: Boolean,
            scheduleDate: Int
        ) {
            proxyDelegate.onMessageSend(message, notify, scheduleDate)
        }

        override fun onSwitchRecordMode(videoMode: Boolean) {
            proxyDelegate.onSwitchRecordMode(videoMode)
        }

        override fun onPreAudioVideoRecord() {
            proxyDelegate.onPreAudioVideoRecord()
        }

        override fun needStartRecordVideo(
            state: Int,
            notify: Boolean,
            scheduleDate: Int
        ) {
            proxyDelegate.needStartRecordVideo(state, notify, scheduleDate)
        }

        override fun needChangeVideoPreviewState(state: Int, seekProgress: Float) {
            proxyDelegate.needChangeVideoPreviewState(state, seekProgress)
        }

        override fun needStartRecordAudio(status: Int) {
            proxyDelegate.needStartRecordAudio(status)
        }

        override fun needShowMediaBanHint() {
            proxyDelegate.needShowMediaBanHint()
        }

        override fun onStickersExpandedChange() {
            proxyDelegate.onStickersExpandedChange()
        }

        override fun onWindowSizeChanged(size: Int) {
            proxyDelegate.onWindowSizeChanged(size)
        }

        override fun onStickersTab(opened: Boolean) {
            proxyDelegate.onStickersTab(opened)
        }

        // The owner's attach handler runs instead of the base behaviour. If it is null, the press
        // is ignored.
        override fun didPressAttachButton() {
            onOpenAttach?.invoke()
        }

        override fun bottomPanelTranslationYChanged(translation: Float) {
            // Copies `parent` into a local so the smart cast to ParentCallback works on a mutable
            // View property.
            val parent = parent
            if (parent is ParentCallback) {
                parent.onInputTranslation(translation)
            }
        }

        override fun onAttachButtonHidden() {
            proxyDelegate.onAttachButtonHidden()
        }

        override fun onAttachButtonShow() {
            proxyDelegate.onAttachButtonShow()
        }

        override fun onMessageEditEnd(loading: Boolean) {
            proxyDelegate.onMessageEditEnd(loading)
        }

        override fun onTextSelectionChanged(start: Int, end: Int) {
            proxyDelegate.onTextSelectionChanged(start, end)
        }

        override fun onTextSpansChanged(text: CharSequence?) {
            proxyDelegate.onTextSpansChanged(text)
        }

        override fun onUpdateSlowModeButton(
            button: View?,
            show: Boolean,
            time: CharSequence?
        ) {
            proxyDelegate.onUpdateSlowModeButton(button, show, time)
        }

        override fun onSendLongClick() {
            proxyDelegate.onSendLongClick()
        }

        override fun onAudioVideoInterfaceUpdated() {
            proxyDelegate.onAudioVideoInterfaceUpdated()
        }

        override fun onTextChanged(text: CharSequence?, big: Boolean) {
            proxyDelegate.onTextChanged(text, big)
        }

        override fun needSendTyping() {
            proxyDelegate.needSendTyping()
        }

        // A null list becomes an empty one. True is returned even when no callback is set, so the
        // message is dropped.
        override fun onSendMessage(message: String, list: java.util.ArrayList<*>?): Boolean {
            onSendMessage?.invoke(message, list ?: emptyList())

            return true
        }

        // With no callback, the content permission is released so the grant is not held. Otherwise
        // the callback receives the content as a SendingMediaInfo.
        override fun onSendMedia(inputContent: InputContentInfoCompat): Boolean {
            val onSendMedia = onSendMedia
            if (onSendMedia != null) {
                val mediaInfo = SendingMediaInfo()
                mediaInfo.uri = inputContent.contentUri
                mediaInfo.inputContent = inputContent
                onSendMedia.invoke(mediaInfo)
            } else {
                inputContent.releasePermission()
            }
            return true
        }
    }

    /**
     * super.setDelegate is called directly because this class's own override throws.
     */
    init {
        allowBlur = false

        super.setDelegate(delegate)
    }

    /**
     * Changes only isEnabled and leaves the alpha state unchanged. It requires onSetup to have run
     * first.
     */
    fun setSendEnabled(enable: Boolean) {
        sendButton.view.isEnabled = enable
    }

    // The delegate is fixed at construction and cannot be replaced.
    override fun setDelegate(delegate: ChatActivityEnterViewDelegate?) {
        throw IllegalAccessException()
    }

    /**
     * On every ACTION_DOWN, adjust-resize is requested for the fragment's activity before the base
     * class handles the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            AndroidUtilities.requestAdjustResize(fragment.parentActivity, fragment.classGuid)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The enclosing layout can implement this to follow the bottom panel's vertical translation.
     */
    interface ParentCallback {
        fun onInputTranslation(translation: Float)
    }

    /**
     * A single proxy instance is shared by all InputView objects.
     */
    companion object {
        // No-op implementation: every call returns null.
        private val proxyDelegate: ChatActivityEnterViewDelegate = (Proxy.newProxyInstance(
            ChatActivityEnterViewDelegate::class.java.classLoader,
            arrayOf<Class<*>>(ChatActivityEnterViewDelegate::class.java)
        ) { _: Any?, _: Method?, _: Array<Any>? -> null } as ChatActivityEnterViewDelegate)
    }
}
