/*
 * Hosts one or more web pages for a social feed, each a WebView driven by a MiniApp, along with
 * the UI for sending to the current page's target and a bulletin that shows send progress.
 * createView builds the page container and bulletin, then picks the send UI from
 * pages.getTarget(): a floating button for a Post, or an inline input for a Comment. User input
 * goes through startSend to SocialController. The controller's socialSendStateChanged
 * notifications come back through updateSendingState, which maps the task state to StateInfo,
 * animates the busy UI, notifies every page's mini app and drives the bulletin and its auto-cancel
 * timer. Page bindings are created lazily by requireBinding and swapped by switchPage with a
 * circular reveal. createView must run before updateSendingState, because that method uses the
 * lateinit bulletin and page view.
 */
package org.telegram.ui.Social

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.graphics.ColorUtils

import java.util.ArrayList

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.BotWebViewVibrationEffect
import org.telegram.messenger.FileLog
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MediaController
import org.telegram.messenger.MiniApp
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.SendMessagesHelper
import org.telegram.messenger.SocialController
import org.telegram.messenger.SocialController.SendTarget
import org.telegram.messenger.WebContext
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.ChatAttachAlert
import org.telegram.ui.Components.ChatAttachAlertPhotoLayout
import org.telegram.ui.Components.Easings
import org.telegram.ui.Components.FloatingAction
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView
import org.telegram.ui.DialogsActivity
import org.telegram.ui.MiniApps.MiniAppCommon
import org.telegram.ui.MiniApps.MiniAppTheme

/**
 * The optional reference is forwarded to SocialPage.Set, and each page applies its own reference
 * to the mini app description when its binding is built.
 */
class SocialActivity(reference: MiniApp.Reference?) : BaseFragment(), NotificationCenter.NotificationCenterDelegate {
    /**
     * Null when the account has no social app URL or the URL is empty; in that case pages are
     * still built from it, but requireBinding starts no mini app.
     */
    private val description: MiniApp.Description?
    private val pages: SocialPage.Set
    /**
     * Created in init and started from the custom transition with the button and the dialogs
     * screen's button container; released in onFragmentDestroy.
     */
    private val floatingBounce: FloatingAction.FragmentBounce
    /**
     * Builds the 56dp round button used for posts and adds it to the given layout. Its elevation
     * rises from 2dp at rest to 4dp while pressed over 200ms, driven by translationZ animators.
     */
    private fun createFloatingBinding(layout: FrameLayout) {
        val button = RLottieImageView(context)
        this.floatingButton = button
        button.setColorFilter(PorterDuffColorFilter(getThemedColor(Theme.key_chats_actionIcon), PorterDuff.Mode.MULTIPLY))
        button.setScaleType(ImageView.ScaleType.CENTER)
        button.setBackground(Theme.createSimpleSelectorCircleDrawable(dp(56f),
            getThemedColor(Theme.key_chats_actionBackground),
            getThemedColor(Theme.key_chats_actionPressedBackground)))

        // The pressed state is added before the empty state set because StateListAnimator uses the
        // first matching entry, and an empty set matches every state.
        val animator = StateListAnimator()
        val restElevation = dp(2f).toFloat()
        val pressedElevation = dp(4f).toFloat()
        animator.addState(
            intArrayOf(android.R.attr.state_pressed),
            createFloatingAnimator(button, 200, restElevation, pressedElevation)
        )
        animator.addState(IntArray(0),
            createFloatingAnimator(button, 200, pressedElevation, restElevation)
        )
        button.setStateListAnimator(animator)
        // The oval outline gives the elevation shadow the same circular shape as the selector
        // drawable.
        button.setOutlineProvider(object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, dp(56f), dp(56f))
            }
        })

        // The starting icon is taken from the dialogs list's floating action when the previous
        // fragment is that list; otherwise FloatingAction.WRITE is used, and the last argument
        // reports whether such a list exists.
        val dialogs = FloatingAction.getPreviousFragment(this) as? DialogsActivity
        val floatingAction = (if (dialogs != null) {
            dialogs.getFloatingAction(false)
        } else {
            null
        }) ?: FloatingAction.WRITE

        floatingAction.setImageChildStart(button, FloatingAction.Target.SOCIAL, dialogs != null)

        // Clicks do nothing while the bulletin is not interactive or the busy hide/show animation
        // is still running; otherwise they open the attach dialog.
        button.setOnClickListener {
            if (!this.sendingBulletin.isInteractive || this.floatingBusyAnimator != null) {
                return@setOnClickListener
            }
            this.showInputDialog()
        }

        // The button sits in the bottom corner on the reading end: right in left-to-right layouts,
        // left in RTL, with a 14dp margin on each side.
        val horizontal = if (LocaleController.isRTL) Gravity.LEFT else Gravity.RIGHT
        val margin = 14f
        layout.addView(button, LayoutHelper.createFrame(56, 56, Gravity.BOTTOM or horizontal, margin, margin, margin, margin))
    }

    /**
     * Returns null so the default transition is used when the busy animator is running, when the
     * previous fragment is not the dialogs list, or when either floating button is missing. If any
     * of the three buttons or containers is hidden or shifted vertically by more than 4dp, the
     * icon is set at once without animation and null is returned. Otherwise the button morphs from
     * or to the dialogs list's button while this screen slides and fades.
     */
    override fun onCustomTransitionAnimation(isOpen: Boolean, callback: Runnable): AnimatorSet? {
        if (floatingBusyAnimator != null) {
            return null
        }

        val fragmentContainer = fragmentView.getParent() as ViewGroup
        val dialogs = FloatingAction.getPreviousFragment(this) as? DialogsActivity
        if (dialogs == null) {
            return null
        }
        val floatingAction = dialogs.getFloatingAction(false)
        val button = floatingButton ?: return null
        val previousButton = dialogs.floatingButton ?: return null
        val previousButtonContainer = previousButton.getParent() as? View ?: return null

        val range = dp(4f).toFloat()
        val views = arrayOf(button, previousButton, previousButtonContainer)
        for (child in views) {
            if (child.getVisibility() != View.VISIBLE || abs(child.getTranslationY()) > range) {
                @Suppress("KotlinConstantConditions")
                floatingAction.setImageChild(button, FloatingAction.Target.SOCIAL, true, false)
                return null
            }
        }
        // Only one floating button should be visible during the morph, so the list's button
        // container is hidden here and shown again in onAnimationEnd.
        previousButtonContainer.setVisibility(View.GONE)

        // When opening, the new screen stays invisible until the delayed animator starts and
        // begins raising its alpha.
        if (isOpen) {
            fragmentContainer.setAlpha(0f)
        }

        // The button is moved into the overlay container so it draws above both screens while its
        // own container slides; onAnimationEnd puts it back into buttonParent.
        val buttonParent = button.getParent() as? ViewGroup
        buttonParent?.removeView(button)
        getParentLayout().getOverlayContainerView().addView(button)

        val set = AnimatorSet()
        // The value runs from 1 to 0 when opening and from 0 to 1 when closing. At 0.5 the screen
        // is shifted 24dp, its alpha is 0.5, and the navigation bar colour is halfway between the
        // dialogs list's colour and this screen's colour.
        val animator = ValueAnimator.ofFloat(if (isOpen) 1f else 0f, if (!isOpen) 1f else 0f)
        animator.setDuration(150)
        animator.setInterpolator(DecelerateInterpolator(1.5f))
        animator.addUpdateListener {
            val value = animator.getAnimatedValue() as Float
            fragmentContainer.setTranslationX(dp(48f) * value)
            fragmentContainer.setAlpha(1f - value)
            this.setNavigationBarColor(ColorUtils.blendARGB(dialogs.getNavigationBarColor(), this.navigationBarColor, 1f - value))
        }
        set.playTogether(animator)

        // Puts the floating button back into its own layout once the transition is over
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                AndroidUtilities.removeFromParent(button)
                buttonParent?.addView(button)
                previousButtonContainer.setVisibility(View.VISIBLE)
                callback.run()
            }
        })
        // Starting 50ms later gives the overlay change a frame to settle. setImageChild returns
        // the icon animation duration, which the bounce reuses so both end together.
        AndroidUtilities.runOnUIThread(Runnable {
            set.start()
            val duration = floatingAction.setImageChild(button, FloatingAction.Target.SOCIAL, isOpen, true)
            this.floatingBounce.start(isOpen, duration, button, previousButtonContainer)
        }, 50)

        // The set is returned before it starts; the transition callback runs only from
        // onAnimationEnd.
        return set
    }

    /**
     * All themed lookups in this fragment go through this provider, because getResourceProvider
     * returns it; it wraps the base fragment's provider.
     */
    private val miniAppResourcesProvider = MiniAppTheme.ResourcesProvider(false) { super.getResourceProvider() }

    /**
     * Assigned in createView; updateSendingState and the auto-cancel path use it, so they must not
     * run before the view exists.
     */
    private lateinit var sendingBulletin: SendingBulletin
    private var floatingButton: RLottieImageView? = null
    private var inputView: InputView? = null
    private lateinit var pageView: PageView
    private lateinit var actionSwitchPage: ActionBarMenuItem
    /**
     * Non-null only while a page-switch reveal is running; switchPage ignores clicks until the
     * animation's destroy step clears it.
     */
    private var switchPageAnimationCancel: Runnable? = null
    private var inputDialog: ChatAttachAlert? = null
    /**
     * The last mapped send state; updateSendingState compares the new value with this one to act
     * only on transitions.
     */
    private var stateInfo = StateInfo()
    /**
     * Non-null while the button fades in or out for the busy state; clicks and the custom
     * transition are skipped meanwhile.
     */
    private var floatingBusyAnimator: Animator? = null

    init {
        var socialAppUrl: String? = getMessagesController().socialAppUrl
        // An empty URL string is treated the same as no URL.
        if (socialAppUrl != null && socialAppUrl.length <= 0) {
            socialAppUrl = null
        }
        val description = if (socialAppUrl != null) {
            val params = MiniApp.RawUrl(socialAppUrl).resolve(null).splitParams()
            MiniApp.Description(
                "social",
                "Social",
                params.url,
                params.params,
                null
            )
        } else {
            null
        }
        this.description = description
        this.pages = SocialPage.Set(description, reference)
        this.floatingBounce = FloatingAction.FragmentBounce(this)
    }

    override fun getResourceProvider(): MiniAppTheme.ResourcesProvider {
        return this.miniAppResourcesProvider
    }

    override fun onFragmentCreate(): Boolean {
        // Theme changes come from the global notification center and send-state changes from this
        // account's; both observers are removed in onFragmentDestroy.
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.needSetDayNightTheme)
        getNotificationCenter().addObserver(this, NotificationCenter.socialSendStateChanged)
        return super.onFragmentCreate()
    }

    override fun onFragmentDestroy() {
        super.onFragmentDestroy()
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.needSetDayNightTheme)
        getNotificationCenter().removeObserver(this, NotificationCenter.socialSendStateChanged)

        // Detaches every page's binding, one page at a time.
        val pagesIter = this.pages.iterator()
        while (pagesIter.hasNext()) {
            pagesIter.next().binding = null
        }

        inputView?.onDestroy()
        inputView = null
        inputDialog?.onDestroy()
        inputDialog = null
        switchPageAnimationCancel?.run()
        switchPageAnimationCancel = null

        // If an auto-cancel was pending, it runs now instead of after its delay, after the state
        // is reset and the posted callback is removed so it cannot run a second time.
        if (stateInfo.isAutoCancel) {
            stateInfo = StateInfo()
            sendingBulletin.removeCallbacks(autoCancelTimeout)
            autoCancelTimeout.run()
        }

        floatingBounce.onFragmentDestroy()
    }

    /**
     * Builds the screen in this order: action bar, page container, bulletin, the send UI chosen by
     * the target type, an initial state sync, and finally the binding for the current page.
     */
    override fun createView(context: Context): View {
        // The action bar is not added to the fragment container; it goes inside PageView, which
        // measures it first and draws it above the pages.
        actionBar!!.setAddToContainer(false)
        if (AndroidUtilities.isTablet()) {
            actionBar!!.setOccupyStatusBar(false)
        }
        actionBar!!.setBackButtonImage(R.drawable.ic_ab_back)
        actionBar!!.setAllowOverlayTitle(true)
        actionBar!!.setTitle(LocaleController.getString(pages.getCurrentTitleRes()))
        actionBar!!.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                // Id -1 is the back button and id 1 is the switch-page item created below.
                if (id == -1) {
                    if (onBackPressed()) {
                        finishFragment()
                    }
                } else if (id == 1) {
                    switchPage()
                }
            }
        })

        // actionSwitchPage is only initialised when there are at least two pages; switchPage reads
        // it for the reveal centre, so switchPage must only be reached through this item.
        if (pages.count() > 1) {
            actionSwitchPage = actionBar!!.createMenu()
                .addItemWithWidth(1, R.drawable.msg_switch, dp(56f))
        }

        val view = ContentView(context)
        this.fragmentView = view
        view.setBackgroundColor(getThemedColor(MiniAppTheme.Key.WINDOW_BACKGROUND.value))

        val pv = PageView(context)
        this.pageView = pv
        pv.addView(actionBar)

        // Drops bindings left from an earlier createView call, so that requireBinding builds fresh
        // web views inside the new page container.
        val iter = pages.iterator()
        while (iter.hasNext()) {
            iter.next().binding = null
        }

        view.addView(pageView)

        sendingBulletin = SendingBulletin(context, resourceProvider)
        // A failed result (isSuccess == false) triggers a retry; otherwise a running send is
        // cancelled; in any other state the action does nothing.
        sendingBulletin.setOnActionListener {
            val actionTarget = pages.getTarget() ?: return@setOnActionListener
            val success = stateInfo.isSuccess
            if (success != null && !success) {
                SocialController.getInstance(currentAccount).retrySend(actionTarget)
                return@setOnActionListener
            }
            if (stateInfo.isBusy) {
                SocialController.getInstance(currentAccount).cancelSend(actionTarget)
            }
        }
        // The floating button follows the bulletin's translation so it stays clear of the bulletin
        // while it slides in.
        sendingBulletin.setOnTranslationListener { translation ->
            floatingButton?.translationY = translation
        }
        view.addView(sendingBulletin)

        // Any previous send UI is released before the one matching the current target is created.
        floatingButton = null
        inputView?.onDestroy()
        inputView = null
        inputDialog?.onDestroy()
        inputDialog = null

        // A Post target gets the floating button and a Comment target gets the inline input; with
        // no target, neither is created.
        val target = pages.getTarget()
        if (target != null) {
            when (target) {
                is SendTarget.Post -> createFloatingBinding(view)
                is SendTarget.Comment -> createInputBinding(view)
            }
        }

        // Syncs the bulletin, button and input with any send that is already tracked for this
        // target.
        updateSendingState()

        val current = this.pages.getCurrent()
        if (current != null) {
            requireBinding(current)
        }

        return fragmentView
    }

    /**
     * Animates translationZ through the given values; for example, (2dp, 4dp) raises the button
     * when it is pressed.
     */
    private fun createFloatingAnimator(button: RLottieImageView, duration: Long, vararg args: Float): ObjectAnimator {
        return ObjectAnimator.ofFloat(button, View.TRANSLATION_Z, *args).setDuration(duration)
    }

    /**
     * Adds the inline comment input. Text sends keep only the entities that are
     * TLRPC.MessageEntity, media sends use empty text, and both go through startSend.
     */
    private fun createInputBinding(view: ContentView) {
        val iv = InputView(this, view)
        inputView = iv

        val hint = LocaleController.getString(R.string.Comment)
        iv.setOverrideHint(hint)

        iv.onSendMessage = { text, entities ->
            startSend(text, entities.orEmpty().filterIsInstance<TLRPC.MessageEntity>(), emptyList())
        }
        iv.onSendMedia = { media ->
            startSend("", emptyList(), listOf(media))
        }
        iv.onOpenAttach = {
            showInputDialog()
        }

        view.addView(iv)
    }

    override fun onResume() {
        super.onResume()

        inputView?.onResume()
        inputDialog?.onResume()

        // Only the current page's web view is resumed; switchPage keeps the other pages' web views
        // paused.
        val current = pages.getCurrent()
        if (current != null) {
            (current.binding as Binding?)?.webView?.onResume()
        }
    }

    override fun onPause() {
        super.onPause()

        inputView?.onPause()
        inputDialog?.onPause()

        val current = pages.getCurrent()
        if (current != null) {
            (current.binding as Binding?)?.webView?.onPause()
        }
    }

    override fun isSwipeBackEnabled(event: MotionEvent?): Boolean {
        // Swipe-back is turned off while the current page's gesture handler would claim horizontal
        // movement; with no binding it stays on.
        return (pages.getCurrent()?.binding as Binding?)?.gestures?.shouldInterceptHorizontal(1f) != true
    }

    /**
     * Back first closes the input's popup, then steps back in the page's web history, and only
     * then falls through to the default; returning false consumes the press.
     */
    override fun onBackPressed(): Boolean {
        val iv = inputView
        if (iv != null && iv.isPopupShowing()) {
            iv.hidePopup(true)
            return false
        }
        val web = (pages.getCurrent()?.binding as Binding?)?.webView
        if (web != null && web.canGoBack()) {
            web.goBack()
            return false
        }
        return super.onBackPressed()
    }

    /**
     * A theme change pushes a new theme to every bound page. A send-state change is handled only
     * for the current target and only after createView has initialised pageView.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.needSetDayNightTheme) {
            val theme = resourceProvider.createTheme()
            val iter = pages.iterator()
            while (iter.hasNext()) {
                (iter.next().binding as Binding?)?.miniApp?.updateTheme(theme)
            }
        } else if (id == NotificationCenter.socialSendStateChanged) {
            val target = args[0] as? SendTarget
            if (target != null && target == pages.getTarget() && this::pageView.isInitialized) {
                updateSendingState()
            }
        }
    }

    /**
     * Permission results are forwarded only while the attach dialog exists. A storage result
     * rechecks storage, and the camera codes pass the first grant result to checkCamera; an empty
     * grant array counts as denied.
     */
    override fun onRequestPermissionsResultFragment(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
        val dialog = inputDialog ?: return

        dialog.onRequestPermissionsResultFragment(requestCode, permissions, grantResults)
        if (requestCode == ChatAttachAlertPhotoLayout.REQUEST_STORAGE) {
            dialog.photoLayout.checkStorage()
        } else if (requestCode == ChatAttachAlertPhotoLayout.REQUEST_CAMERA || requestCode == 18) {
            val g = grantResults!!
            val allowed = g.isNotEmpty() && g[0] == PackageManager.PERMISSION_GRANTED
            dialog.photoLayout.checkCamera(allowed)
            dialog.photoLayout.checkStorage()
        }
    }

    /**
     * Returns the page's cached binding, or builds a WebView and MiniApp for it. The binding is
     * stored on the page before any wiring, so a repeated call for the same page returns the same
     * instance.
     */
    private fun requireBinding(page: SocialPage): Binding {
        val existing = (page.binding as Binding?)
        if (existing != null) {
            return existing
        }

        val webView = WebView(WebContext(context))
        val miniApp = MiniApp(webView)

        val binding = Binding(webView, miniApp)
        page.binding = binding

        // Loads passed to onLoad are opened in the external browser, and true is returned to
        // report the load as handled.
        miniApp.webClient.onLoad {
            Browser.openUrl(getParentActivity(), Uri.parse(it), false, true)
            true
        }
        // Registering the social namespace lets updateSendingState deliver on-new-post and
        // on-new-comment to this mini app.
        miniApp.methods.plusAssign(Methods)

        webView.setOnTouchListener(binding.gestures.createTouchListener(true, true))
        binding.gestures.configure(miniApp)

        webView.setBackgroundColor(getThemedColor(MiniAppTheme.Key.WINDOW_BACKGROUND.value))
        miniApp.updateTheme(miniAppResourcesProvider.createTheme())

        // The URL is read again for each binding and combined with that page's reference; with no
        // URL the web view is added but nothing is loaded.
        var socialAppUrl: String? = getMessagesController().socialAppUrl
        if (socialAppUrl != null && socialAppUrl.length <= 0) {
            socialAppUrl = null
        }
        if (socialAppUrl != null) {
            val params = MiniApp.RawUrl(socialAppUrl).resolve(null).splitParams()
            miniApp.start(
                MiniApp.Description(
                    "social",
                    "Social",
                    params.url,
                    params.params,
                    null
                ).withReference(page.reference),
                null
            )
        }

        // A new web view matches the fragment's current pause state, so a page bound while paused
        // does not run in the background.
        if (isPaused) {
            webView.onPause()
        } else {
            webView.onResume()
        }

        // PageView gives this view a top margin equal to the action bar height during measure.
        pageView.addView(binding.rootView)
        return binding
    }

    /**
     * Maps the controller's state for the current target: RUNNING is busy; SUCCESS is a success
     * with auto-cancel; ERROR is a failure with auto-cancel; RETRY is a failure without
     * auto-cancel; no state is idle. It then reacts only to the fields that changed.
     */
    private fun updateSendingState() {
        val target = pages.getTarget() ?: return
        val state = SocialController.getInstance(currentAccount).getSendState(target)

        val prevInfo = this.stateInfo
        this.stateInfo = when (state) {
            SocialController.TaskState.RUNNING -> StateInfo(true, null, false)
            SocialController.TaskState.SUCCESS -> StateInfo(false, true, true)
            SocialController.TaskState.ERROR -> StateInfo(false, false, true)
            SocialController.TaskState.RETRY -> StateInfo(false, false, false)
            null -> StateInfo()
        }

        // The button and input busy animations run only when the busy flag flips, such as RUNNING
        // to SUCCESS.
        if (this.stateInfo.isBusy != prevInfo.isBusy) {
            updateFloatingBusy()
            updateInputBusy()
        }

        // Fires once each time a result is reached: RUNNING to SUCCESS turns isSuccess from null
        // to true and notifies all pages, while a repeated SUCCESS changes nothing.
        if (this.stateInfo.isSuccess != prevInfo.isSuccess && this.stateInfo.isSuccess != null) {
            if (this.stateInfo.isSuccess!!) {
                val method = when(target) {
                     is SendTarget.Post -> "on-new-post"
                     is SendTarget.Comment -> "on-new-comment"
                }
                @Suppress("UNCHECKED_CAST")
                (this.pages.getBindings() as Iterable<Binding>).forEach {
                    // Each binding gets its own call array built through the namespace and then
                    // passes it to the mini app.
                    val array = JSONArray()
                    MiniApp.CallScope(array).run { Methods(method, JSONObject()) }
                    it.miniApp.call(array)
                }
                BotWebViewVibrationEffect.NOTIFICATION_SUCCESS.vibrate()
            } else {
                BotWebViewVibrationEffect.NOTIFICATION_ERROR.vibrate()
            }
        }

        // The timer is restarted whenever the auto-cancel flag or the result changes. When it
        // fires, autoCancelTimeout cancels the send for the current target, which clears the
        // bulletin on the next state change.
        if (stateInfo.isAutoCancel != prevInfo.isAutoCancel || stateInfo.isSuccess != prevInfo.isSuccess) {
            sendingBulletin.removeCallbacks(autoCancelTimeout)
            if (stateInfo.isAutoCancel) {
                // getTimeout receives true for a failed result and false for a successful one, so
                // the two can stay on screen for different times.
                val timeout = sendingBulletin.getTimeout(stateInfo.isSuccess != true)
                sendingBulletin.postDelayed(autoCancelTimeout, timeout)
            }
        }

        // The bulletin shows a cancel action while sending, a retry action for RETRY and no action
        // for SUCCESS or ERROR; with no state it is hidden.
        when (state) {
            SocialController.TaskState.RUNNING -> {
                sendingBulletin.setVisible(true)
                sendingBulletin.setStatus(SendingBulletin.Status.SENDING)
                sendingBulletin.setAction(SendingBulletin.Action.CANCEL)
            }
            SocialController.TaskState.SUCCESS -> {
                sendingBulletin.setVisible(true)
                sendingBulletin.setStatus(SendingBulletin.Status.SUCCESS)
                sendingBulletin.setAction(null)
            }
            SocialController.TaskState.ERROR -> {
                sendingBulletin.setVisible(true)
                sendingBulletin.setStatus(SendingBulletin.Status.ERROR)
                sendingBulletin.setAction(null)
            }
            SocialController.TaskState.RETRY -> {
                sendingBulletin.setVisible(true)
                sendingBulletin.setStatus(SendingBulletin.Status.ERROR)
                sendingBulletin.setAction(SendingBulletin.Action.RETRY)
            }
            null -> {
                sendingBulletin.setVisible(false)
            }
        }
    }

    /**
     * Switches to the other page with a circular reveal from the switch item. The page container
     * is snapshotted before visibility changes, so the snapshot shows the old page. Clicks during
     * a running reveal are ignored.
     */
    private fun switchPage() {
        if (switchPageAnimationCancel != null) {
            return
        }

        val contentView = this.fragmentView as ContentView
        val oldPage = this.pages.getCurrent()
        if (oldPage == null) {
            return
        }

        val oldBinding = requireBinding(oldPage)
        // The return value tells which page is now current, and therefore which way the reveal
        // runs.
        val isSecondPageCurrent = this.pages.switch()

        val current = this.pages.getCurrent()
        if (current == null) {
            return
        }
        val currentBinding = requireBinding(current)
        // When switching gives back the same binding, there is nothing to change or animate.
        if (currentBinding == oldBinding) {
            return
        }

        // If the snapshot fails, the page still switches, just without the animation.
        val bitmap: Bitmap? = try {
            AndroidUtilities.snapshotView(this.pageView)
        } catch (e: Exception) {
            FileLog.e(e)
            null
        }

        this.actionBar!!.setTitle(LocaleController.getString(this.pages.getCurrentTitleRes()))
        oldBinding.rootView.visibility = View.GONE
        currentBinding.rootView.visibility = View.VISIBLE
        // While the fragment is paused, both web views are left paused; onResume later resumes
        // only the new current one.
        if (!this.isPaused) {
            oldBinding.webView.onPause()
            currentBinding.webView.onResume()
        }

        // The send target can differ between pages, so the bulletin and send UI are refreshed for
        // the new page.
        this.updateSendingState()

        if (bitmap != null) {
            val snapshotView = ImageView(this.context)
            snapshotView.setImageBitmap(bitmap)
            // The snapshot goes to index 0, below the pages, when the reveal grows the new page;
            // otherwise it goes on top so it can shrink away.
            contentView.addView(snapshotView, if (isSecondPageCurrent) 0 else contentView.childCount)

            // A one-slot holder lets destroy compare against the cancel Runnable that is created
            // later; destroy clears the field only if it still holds this animation's Runnable.
            val cancel = arrayOfNulls<Runnable>(1)
            // Removes the snapshot and recycles its bitmap; it is reached from animation end, from
            // cancel and from a failed setup.
            val destroy = {
                if (cancel[0] != null && this@SocialActivity.switchPageAnimationCancel == cancel[0]) {
                    this@SocialActivity.switchPageAnimationCancel = null
                }
                contentView.removeView(snapshotView)
                snapshotView.setImageDrawable(null)
                bitmap.recycle()
                Unit
            }

            try {
                val contentLocation = IntArray(2) { 0 }
                contentView.getLocationInWindow(contentLocation)

                val revealCenter = IntArray(2) { 0 }
                val contentX = contentLocation[0]
                val contentY = contentLocation[1]
                this.actionSwitchPage.getLocationInWindow(revealCenter)
                // The centre of the switch item is converted from window coordinates into
                // contentView coordinates.
                revealCenter[0] += this.actionSwitchPage.width / 2 - contentX
                revealCenter[1] += this.actionSwitchPage.height / 2 - contentY

                var revealRadius = 0f
                // The radius is the distance to the farthest of the four corners (i=0 to 3 gives
                // (0,0), (w,0), (0,h), (w,h)). For example, centre (1000,100) in a 1080x1920 view
                // gives a farthest corner of (0,1920) and a radius of about 2077.
                for (i in 0..3) {
                    val x = (i % 2) * contentView.width
                    val y = (i / 2) * contentView.height
                    val dySquared = (revealCenter[1] - y).toFloat().pow(2)
                    val dxSquared = (revealCenter[0] - x).toFloat().pow(2)
                    revealRadius = max(revealRadius, (dySquared + dxSquared).pow(0.5f))
                }

                // When isSecondPageCurrent is true, the snapshot sits below the page view and the new
                // page grows from the button (radius 0 to revealRadius). Otherwise the snapshot sits above
                // everything and shrinks to 0, uncovering the new page beneath it.
                val revealView = if (isSecondPageCurrent) this.pageView else snapshotView
                val animator = ViewAnimationUtils.createCircularReveal(
                    revealView,
                    revealCenter[0], revealCenter[1],
                    if (isSecondPageCurrent) 0f else revealRadius,
                    if (isSecondPageCurrent) revealRadius else 0f
                )
                animator.setDuration(400)
                animator.setInterpolator(Easings.easeInOutQuad)
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        destroy()
                    }
                })

                // Stored so that onFragmentDestroy can stop the reveal; errors from cancelling the
                // animator are ignored and the snapshot is still removed.
                cancel[0] = Runnable {
                    runCatching { animator.cancel() }
                    destroy()
                }
                this.switchPageAnimationCancel = cancel[0]
                animator.start()
            } catch (e: Exception) {
                // If the reveal cannot be created, the snapshot is removed at once and the new
                // page is shown directly.
                FileLog.e(e)
                destroy()
            }
        }
    }

    /**
     * The attach dialog survives a pause (for example, while a permission prompt or the camera is
     * open); other dialogs are dismissed.
     */
    override fun dismissDialogOnPause(dialog: Dialog): Boolean {
        return dialog != inputDialog
    }

    /**
     * Opens the attach dialog for the current target, unless a send is running. Any tracked result
     * for the target is cancelled first, which clears the bulletin of a previous result. The
     * dialog is created once and reused, with post targets using the social editor.
     */
    private fun showInputDialog() {
        if (stateInfo.isBusy) return
        val target = pages.getTarget() ?: return
        SocialController.getInstance(currentAccount).cancelSend(target)

        var dialog = this.inputDialog
        if (dialog == null) {
            val currentTarget = this.pages.getTarget() ?: return
            val isPost = when (currentTarget) {
                is SendTarget.Post -> true
                is SendTarget.Comment -> false
            }
            val alert = ChatAttachAlert(this.context, this,
                false, false,
                !isPost, resourceProvider
            )
            alert.setSocialEditor(isPost)
            // Only the send button codes are handled; any other button press does nothing.
            alert.setDelegate { button, _, _, _, _ ->
                if (button != ChatAttachAlert.BUTTON_SEND && button != 8) return@setDelegate
                val text = alert.commentTextView.getText()
                val entities = mediaDataController.getEntities(arrayOf(text), false) ?: emptyList()

                val photos = mutableListOf<SendMessagesHelper.SendingMediaInfo>()
                // Media is collected in selection order. A video uses its path; a photo prefers
                // imagePath and falls back to path; entries with neither path are skipped.
                alert.photoLayout.selectedPhotosOrder.forEach { id ->
                    val photoEntry = alert.photoLayout.selectedPhotos[id] as? MediaController.PhotoEntry
                    val info: SendMessagesHelper.SendingMediaInfo? = photoEntry?.let {
                        val i = SendMessagesHelper.SendingMediaInfo()
                        var path = it.imagePath
                        if (path != null && it.isVideo) {
                            path = null
                        }
                        if (path == null) {
                            path = it.path
                        }
                        if (path == null) {
                            return@let null
                        }
                        i.path = path
                        i.thumbPath = it.thumbPath
                        i.isVideo = it.isVideo
                        i.ttl = it.ttl
                        i.videoEditedInfo = it.editedInfo
                        i.canDeleteAfter = it.canDeleteAfter
                        i.hasMediaSpoilers = it.hasSpoiler
                        i.forceImage = true
                        i
                    }
                    if (info != null) {
                        photos.add(info)
                    }
                }

                // An empty submission with no text and no usable media leaves the dialog open and
                // sends nothing.
                if (text.length > 0 || photos.isNotEmpty()) {
                    alert.dismiss(true)
                    startSend(text.toString(), entities, photos)
                }
            }
            this.inputDialog = alert
            dialog = alert
        }

        // The gallery is reloaded and the dialog re-initialised on every show, including when the
        // dialog is reused.
        dialog.photoLayout.loadGalleryPhotos()
        dialog.init(this.features)

        showDialog(dialog)
    }

    /**
     * Hands the content to the controller for the current target; with no target, the media infos
     * are closed instead of being left open.
     */
    private fun startSend(text: String, entities: List<TLRPC.MessageEntity>, media: List<SendMessagesHelper.SendingMediaInfo>) {
        val target = pages.getTarget()
        if (target != null) {
            SocialController.getInstance(currentAccount).send(target, text, entities, media)
        } else {
            media.forEach(SendMessagesHelper.SendingMediaInfo::close)
        }
    }

    /**
     * When busy, the button fades out and shrinks to 0.2 around its bottom centre; when idle, it
     * returns to full size. The pivot is taken from the current size on each frame and reset to
     * the centre at the end.
     */
    private fun updateFloatingBusy() {
        val targetAlpha = if (stateInfo.isBusy) 0f else 1f
        val targetScale = if (stateInfo.isBusy) 0.2f else 1f
        val button = this.floatingButton ?: return

        // The end listener of a cancelled animator clears the field, and the new animator is
        // stored only after it has started.
        floatingBusyAnimator?.cancel()

        val animator = AnimatorSet()
        animator.setDuration(250)
        animator.setInterpolator(DecelerateInterpolator())
        animator.play(
            ObjectAnimator.ofFloat(button, View.ALPHA, targetAlpha)
                .also {
                    it.addUpdateListener {
                        setPivotScaled(button, .5f, 1f)
                    }
                }
        ).with(ObjectAnimator.ofFloat(button, View.SCALE_X, targetScale))
            .with(ObjectAnimator.ofFloat(button, View.SCALE_Y, targetScale))
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                floatingBusyAnimator = null
                setPivotScaled(button, .5f, .5f)
            }
        })
        animator.start()
        floatingBusyAnimator = animator
    }

    /**
     * Sets the pivot as fractions of the view's size: (0.5, 1) is the bottom centre and (0.5, 0.5)
     * is the middle.
     */
    private fun setPivotScaled(view: View, fx: Float, fy: Float) {
        view.setPivotX(view.getWidth() * fx)
        view.setPivotY(view.getHeight() * fy)
    }

    private fun updateInputBusy() {
        // The inline input's send action is disabled while a send is running.
        inputView?.setSendEnabled(!stateInfo.isBusy)
    }

    /**
     * Covers the fragment background, each bound page's web view, the action bar and the input
     * panel. The delegate refreshes attach button colours, the input and the dialog. Every
     * description is given this fragment's resources provider.
     */
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        val result = super.getThemeDescriptions()

        val delegate = ThemeDescription.ThemeDescriptionDelegate {
            Theme.refreshAttachButtonsColors()
            inputView?.updateColors()
            inputDialog?.checkColors()
        }
        result.add(ThemeDescription(fragmentView, ThemeDescription.FLAG_BACKGROUND, null, null, null, delegate, MiniAppTheme.Key.WINDOW_BACKGROUND.value))
        val iter = pages.iterator()
        while (iter.hasNext()) {
            val binding = iter.next().binding as Binding?
            if (binding != null) {
                result.add(ThemeDescription(binding.webView, ThemeDescription.FLAG_BACKGROUND, null,
                    null, null, null,
                    MiniAppTheme.Key.WINDOW_BACKGROUND.value
                ))
            }
        }
        result.add(ThemeDescription(this.actionBar, ThemeDescription.FLAG_BACKGROUND, null, null, null, null, Theme.key_actionBarDefault))
        result.add(ThemeDescription(this.actionBar, ThemeDescription.FLAG_AB_ITEMSCOLOR, null, null, null, null, Theme.key_actionBarDefaultIcon))
        result.add(ThemeDescription(this.actionBar, ThemeDescription.FLAG_AB_TITLECOLOR, null, null, null, null, Theme.key_actionBarDefaultTitle))
        result.add(ThemeDescription(this.actionBar, ThemeDescription.FLAG_AB_SELECTORCOLOR, null, null, null, null, Theme.key_actionBarDefaultSelector))

        val inputPaint = getThemedPaint("paintChatComposeBackground")
        result.add(ThemeDescription(this.inputView, 0, null, inputPaint, null, null, Theme.key_chat_messagePanelBackground))
        ChatActivity.getInputThemeDescriptions(result, delegate, this.inputView)

        for (desc in result) {
            desc.resourcesProvider = this.resourceProvider
        }

        return result
    }

    /**
     * Holds the action bar and all page views; the pages sit below the bar, and the bar draws over
     * them.
     */
    private inner class PageView(context: Context) : FrameLayout(context) {
        init {
            setChildrenDrawingOrderEnabled(true)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val actionBar = actionBar
            if (actionBar != null) {
                // The action bar is measured first at its natural height so its height can be used
                // as every page's top margin.
                actionBar.layoutParams.height = LayoutParams.WRAP_CONTENT
                measureChild(actionBar, widthMeasureSpec, heightMeasureSpec)
            }

            // Every page is laid out below the action bar
            val topMargin = actionBar?.measuredHeight ?: 0
            var childCount = getChildCount()
            while (childCount-- > 0) {
                val child = getChildAt(childCount)
                if (child != actionBar) {
                    val params = child.layoutParams as FrameLayout.LayoutParams
                    params.topMargin = topMargin
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        // Draws the action bar last so that it stays above the pages
        override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
            val bar = actionBar ?: return drawingPosition

            // Children before the bar keep their positions, positions from the bar onward shift up
            // by one, and the last position draws the bar. With 3 children and the bar at index 0,
            // positions 0, 1 and 2 draw children 1, 2 and 0.
            val barIndex = indexOfChild(bar)
            if (barIndex < 0 || barIndex > drawingPosition) {
                return drawingPosition
            }

            if (drawingPosition == childCount - 1) {
                return barIndex
            }

            return drawingPosition + 1
        }

        override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
            val result = super.drawChild(canvas, child, drawingTime)

            val bar = actionBar
            // The header shadow is drawn right after the bar, so it falls on top of the page
            // content.
            if (bar != null && child == bar && bar.visibility == VISIBLE) {
                parentLayout?.drawHeaderShadow(canvas, bar.height)
            }

            return result
        }
    }
    /**
     * Cancels the send for the current target; updateSendingState posts it after a result, and
     * onFragmentDestroy runs it directly.
     */
    private val autoCancelTimeout = Runnable {
        val target = this.pages.getTarget() ?: return@Runnable
        SocialController.getInstance(currentAccount).cancelSend(target)
    }

    /**
     * The shared namespace that each page's MiniApp registers and that updateSendingState uses to
     * build its event calls.
     */
    object Methods : MiniApp.Namespace("social", 1)

    /**
     * Ties a page to its web view and mini app; the web view doubles as the root view that
     * PageView holds.
     */
    private class Binding(val webView: WebView, val miniApp: MiniApp) : SocialPage.Binding {
        val gestures: MiniAppCommon.Gestures = MiniAppCommon.Gestures()

        val rootView: View
            get() = webView

        /**
         * Detaches the web view from its parent before destroying the mini app.
         */
        override fun destroy() {
            AndroidUtilities.removeFromParent(webView)
            miniApp.destroy()
        }
    }

    /**
     * The defaults describe the idle state: not busy, no result and no auto-cancel.
     */
    private class StateInfo(
        val isBusy: Boolean = false,
        val isSuccess: Boolean? = null,
        val isAutoCancel: Boolean = false,
    )
}
