/*
 * Tracks one progress operation through a one-way state machine: init() moves it from created to
 * initialized and calls the init callback, then end() or a cancel moves it to a final state once.
 * The complete callback fires only if init() ran first. Cancel listeners wait for cancellation,
 * run at once if it already happened, and are dropped on a normal end.
 */
package org.telegram.messenger.browser

import android.content.DialogInterface
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.FileLog

class ProgressState(
    private val init: InitCallback,
    private val complete: CompleteCallback,
) : Browser.Progress {

    private enum class State {
        CREATED,
        INITIALIZED,
        COMPLETED,
        CANCELLED
    }

    private var state = State.CREATED
    /**
     * Created on the first listener and cleared on end or cancel, so no listener runs twice.
     */
    private var onCancelCallbacks: ArrayList<Runnable>? = null

    override fun isCancelled(): Boolean {
        return state == State.CANCELLED
    }

    /**
     * A listener added after a normal end is ignored.
     */
    override fun onCancel(callback: Runnable) {
        when (state) {
            State.CREATED, State.INITIALIZED -> {
                val callbacks = onCancelCallbacks
                    ?: ArrayList<Runnable>().also {
                        onCancelCallbacks = it
                    }
                callbacks.add(callback)
            }

            State.CANCELLED -> {
                callback.run()
            }

            else -> {}
        }
    }

    override fun init() {
        if (state == State.CREATED) {
            state = State.INITIALIZED
            init.onInit(this)
        }
    }

    override fun end() {
        if (state == State.CREATED || state == State.INITIALIZED) {
            val previousState = state
            state = State.COMPLETED
            onCancelCallbacks = null
            // Calling end() before init() only finalizes the state, since nothing was started that
            // needs completing.
            if (previousState == State.INITIALIZED) {
                complete.onComplete(false)
            }
        }
    }

    /**
     * The state changes and the list is detached before any callback runs, so a callback that
     * calls cancel or end again sees a final state and does nothing.
     */
    private fun cancel(immediate: Boolean) {
        if (state == State.CREATED || state == State.INITIALIZED) {
            val previousState = state
            state = State.CANCELLED
            val callbacks = onCancelCallbacks
            onCancelCallbacks = null
            if (previousState == State.INITIALIZED) {
                // The flag passed on is the immediate argument, so cancel() reports false just as
                // end() does, and only cancelImmediate() reports true.
                complete.onComplete(immediate)
            }
            if (callbacks != null) {
                for (callback in callbacks) {
                    callback.run()
                }
            }
        }
    }

    fun cancel() {
        cancel(false)
    }

    fun cancelImmediate() {
        cancel(true)
    }

    interface InitCallback {
        fun onInit(progress: ProgressState)
    }

    interface CompleteCallback {
        fun onComplete(cancelled: Boolean)
    }

    class Overlay<T>(
        private val delay: Long,
        private val show: (progress: ProgressState) -> T?
    ) : InitCallback, CompleteCallback

            where T : DialogInterface {
        private var showDelayed: Runnable? = null
        private var currentOverlay: DialogInterface? = null

        // Schedules show after delay ms on the UI thread; a null result or an exception leaves no
        // overlay recorded.
        override fun onInit(progress: ProgressState) {
            showDelayed = Runnable {
                var overlay: DialogInterface?
                try {
                    overlay = show(progress)
                } catch (e: Exception) {
                    FileLog.e(e)
                    overlay = null
                }
                if (overlay != null) {
                    currentOverlay = overlay
                }
            }.also {
                AndroidUtilities.runOnUIThread(it, delay)
            }
        }

        override fun onComplete(cancelled: Boolean) {
            // Dismiss errors are logged, not thrown, so completion still finishes.
            currentOverlay?.also {
                try {
                    it.dismiss()
                } catch (e: Exception) {
                    FileLog.e(e)
                }
            } ?: run {
                // Overlay not shown yet: drop the pending show
                showDelayed?.also {
                    AndroidUtilities.cancelRunOnUIThread(it)
                }
            }
        }

        // One Overlay serves as both callbacks, so onComplete sees the pending task and dialog
        // that onInit set up.
        fun toProgress(): ProgressState {
            return ProgressState(this, this)
        }
    }
}
