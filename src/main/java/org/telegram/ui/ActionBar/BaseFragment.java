/*
 * Holds one screen's state and the default hooks that subclasses override: creation, resume and
 * pause, back press, swipe, and custom transitions. While attached through parentLayout, the
 * screen reaches the activity, navigation (presentFragment, finishFragment) and dialogs; while
 * detached, these return null or do nothing. The screen tracks at most one visible dialog: a new
 * showDialog replaces it, and a pause dismisses it. Colours come through getResourceProvider,
 * falling back to the shared Theme set, and account services come from the account stored in
 * currentAccount.
 */
package org.telegram.ui.ActionBar;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Feature;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

/**
 * One screen of the stack that {@link ActionBarLayout} keeps. Written in Java so that Kotlin
 * screens see its members with platform types: they override its methods with nullable or
 * non-null parameters and read its fields either way, as a screen in or out of the stack needs.
 * The screen is a colour provider through {@link #getThemedColor}, and the provider of the
 * features its views check.
 */
public abstract class BaseFragment implements ThemeView.ColorProvider, Feature.Provider {
    /**
     * Shared by all screens: each new instance takes the next value as its classGuid, so ids
     * follow creation order.
     */
    private static int lastClassGuid;

    protected View fragmentView;
    protected ActionBar actionBar;
    protected ActionBarLayout parentLayout;
    /**
     * Captures the account selected when the screen is constructed; switching accounts later does
     * not change it.
     */
    protected int currentAccount = UserConfig.selectedAccount;
    protected int classGuid = ++lastClassGuid;
    /**
     * A screen counts as paused until onResume runs.
     */
    protected boolean isPaused = true;
    protected boolean isFinished;
    /**
     * The one dialog that showDialog tracks. It is cleared by its dismiss listener or by a
     * dismissing pause.
     */
    protected Dialog visibleDialog;

    /**
     * Returns null unless overridden, so a plain screen has no content view.
     */
    public View createView(Context context) {
        return null;
    }

    /** False refuses the screen: it is not put on the stack. */
    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        // Once this is set, finishFragment does nothing for this screen.
        isFinished = true;
    }

    public void onResume() {
        isPaused = false;
    }

    /** Pausing also dismisses the shown dialog, unless {@link #dismissDialogOnPause} keeps it. */
    public void onPause() {
        isPaused = true;
        try {
            // isShowing keeps an already closed dialog from being dismissed again. When
            // dismissDialogOnPause returns false, the dialog stays open and stays tracked. The try
            // keeps a failing dismiss from breaking the pause.
            if (visibleDialog != null && visibleDialog.isShowing() && dismissDialogOnPause(visibleDialog)) {
                visibleDialog.dismiss();
                // The field is cleared at once; the listener that showDialog set also clears it if
                // it still finds this dialog.
                visibleDialog = null;
            }
        } catch (Exception e) {
            FileLog.INSTANCE.e(e);
        }
    }

    public boolean dismissDialogOnPause(Dialog dialog) {
        return true;
    }

    /** False when the screen used the press itself and stays. */
    public boolean onBackPressed() {
        return true;
    }

    /** Asked when a drag to the right starts; false keeps the screen in place. */
    public boolean isSwipeBackEnabled(MotionEvent event) {
        return true;
    }

    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    /**
     * The screen's own transition in or out, instead of the stack's; it must run callback when
     * it ends. Null uses the stack's.
     */
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        return null;
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public ArrayList<ThemeDescription> getThemeDescriptions() {
        return new ArrayList<>();
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    @Override
    public int getThemedColor(int key) {
        // getResourceProvider returns null by default, so a plain screen takes the shared set's
        // colour.
        return Theme.getColor(key, getResourceProvider());
    }

    public Paint getThemedPaint(String paintKey) {
        Theme.ResourcesProvider provider = getResourceProvider();
        // A provider's default getPaint also returns the shared paint, so a screen gets its own
        // paint only from a provider that overrides getPaint.
        return provider != null ? provider.getPaint(paintKey) : Theme.getThemePaint(paintKey);
    }

    /** Light status bar icons when the action bar is light. */
    public boolean isLightStatusBar() {
        // The threshold is 0.7 on relative luminance (0 is black, 1 is white). The light set's
        // action bar colour 0xff527da3 has a luminance of about 0.19, so it gives false.
        return Color.luminance(getThemedColor(Theme.key_actionBarDefault)) > 0.7f;
    }

    public int getNavigationBarColor() {
        return getThemedColor(Theme.key_windowBackgroundGray);
    }

    /** Shows the colour in the window's navigation bar, with dark buttons over a light one. */
    public void setNavigationBarColor(int color) {
        Activity activity = getParentActivity();
        Window window = activity != null ? activity.getWindow() : null;
        if (window == null) {
            return;
        }
        window.setNavigationBarColor(color);
        // The light navigation bar flag exists only from API 26, so older versions get the colour
        // alone.
        if (Build.VERSION.SDK_INT >= 26) {
            View decor = window.getDecorView();
            int flag = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            int flags = decor.getSystemUiVisibility();
            // Sets or clears only that one flag and keeps the other system UI bits; a luminance
            // above 0.7 asks for dark buttons.
            decor.setSystemUiVisibility(Color.luminance(color) > 0.7f ? flags | flag : flags & ~flag);
        }
    }

    public ActionBarLayout getParentLayout() {
        return parentLayout;
    }

    /** Joins or leaves a stack; joining builds the action bar on first use. */
    public void setParentLayout(ActionBarLayout layout) {
        parentLayout = layout;
        // The action bar is built only once. Leaving with null keeps it, and joining another stack
        // reuses it with the context it was built with.
        if (layout != null && actionBar == null) {
            actionBar = createActionBar(layout.getContext());
        }
    }

    protected ActionBar createActionBar(Context context) {
        // Built with the screen's provider, so a custom provider colours the bar from the start.
        ActionBar bar = new ActionBar(context, getResourceProvider());
        bar.setBackgroundColor(getThemedColor(Theme.key_actionBarDefault));
        return bar;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public Activity getParentActivity() {
        return parentLayout != null ? parentLayout.getParentActivity() : null;
    }

    public Context getContext() {
        // This is the activity, so it is null while the screen is detached.
        return getParentActivity();
    }

    public int getClassGuid() {
        return classGuid;
    }

    public Feature.Provider getFeatures() {
        return this;
    }

    public boolean presentFragment(BaseFragment fragment) {
        // Returns false while detached; otherwise the stack's answer is returned.
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    public void finishFragment(boolean animated) {
        // Prevents a second close, and any close while detached.
        if (isFinished || parentLayout == null) {
            return;
        }
        parentLayout.closeFragment(this, animated);
    }

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, null);
    }

    /**
     * Shows the dialog in place of the one shown, unless the screen is out of the stack or in a
     * transition (then null). onDismiss runs when it goes.
     */
    public Dialog showDialog(Dialog dialog, Dialog.OnDismissListener onDismiss) {
        // While a transition runs, the call returns null and the dialog is never shown.
        if (dialog == null || parentLayout == null || parentLayout.isTransitionAnimationInProgress()) {
            return null;
        }
        try {
            // Only one dialog is tracked, so the previous one is dismissed first. A failure there
            // is logged and does not stop the new dialog.
            if (visibleDialog != null) {
                visibleDialog.dismiss();
                visibleDialog = null;
            }
        } catch (Exception e) {
            FileLog.INSTANCE.e(e);
        }
        try {
            visibleDialog = dialog;
            // Every dialog shown this way can be cancelled by a touch outside it.
            dialog.setCanceledOnTouchOutside(true);
            // This replaces any dismiss listener the dialog had. The caller's listener runs first.
            // visibleDialog is cleared only if it still holds this dialog, so a newer dialog that
            // has already taken its place stays tracked.
            dialog.setOnDismissListener(d -> {
                if (onDismiss != null) {
                    onDismiss.onDismiss(d);
                }
                if (d == visibleDialog) {
                    visibleDialog = null;
                }
            });
            dialog.show();
            return dialog;
        } catch (Exception e) {
            FileLog.INSTANCE.e(e);
        }
        return null;
    }

    public AccountInstance getAccountInstance() {
        // Looked up again on every call, from currentAccount.
        return AccountInstance.Companion.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return getAccountInstance().getNotificationCenter();
    }

    public MessagesController getMessagesController() {
        return getAccountInstance().getMessagesController();
    }

    public MediaDataController getMediaDataController() {
        return getAccountInstance().getMediaDataController();
    }
}
