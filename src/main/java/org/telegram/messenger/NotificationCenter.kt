package org.telegram.messenger

import android.os.Looper

/**
 * Posts events to the observers of their id, on the main thread. There is one global instance
 * and one per account.
 */
class NotificationCenter private constructor(private val currentAccount: Int) {

    fun interface NotificationCenterDelegate {
        fun didReceivedNotification(id: Int, account: Int, vararg args: Any?)
    }

    private val observers = HashMap<Int, ArrayList<NotificationCenterDelegate>>()

    /** Running animations by index, each with the ids it holds. */
    private val animations = HashMap<Int, IntArray>()
    private var lastAnimationIndex = 0
    private val heldPosts = ArrayList<Pair<Int, Array<out Any?>>>()

    fun addObserver(observer: NotificationCenterDelegate, id: Int) {
        val list = observers.getOrPut(id) { ArrayList() }
        if (!list.contains(observer)) {
            list.add(observer)
        }
    }

    fun removeObserver(observer: NotificationCenterDelegate, id: Int) {
        observers[id]?.remove(observer)
    }

    /**
     * Delivered at once on the main thread, else handed to it. A post whose id a running
     * animation holds waits for the animation to finish.
     */
    fun postNotificationName(id: Int, vararg args: Any?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidUtilities.runOnUIThread { postNotificationName(id, *args) }
            return
        }
        if (isHeld(id)) {
            heldPosts.add(id to args)
            return
        }
        deliver(id, args)
    }

    private fun isHeld(id: Int) = animations.values.any { it.contains(id) }

    private fun deliver(id: Int, args: Array<out Any?>) {
        val list = observers[id] ?: return
        // A snapshot, so observers may add or remove observers while being called; one removed
        // meanwhile is not called.
        for (observer in list.toList()) {
            if (list.contains(observer)) {
                observer.didReceivedNotification(id, currentAccount, *args)
            }
        }
    }

    /**
     * Starts holding posts of heldIds until onAnimationFinish gets the returned index. oldIndex,
     * if still running, finishes first.
     */
    fun setAnimationInProgress(oldIndex: Int, heldIds: IntArray, stopHeavyOperations: Boolean): Int {
        onAnimationFinish(oldIndex)
        val index = ++lastAnimationIndex
        animations[index] = heldIds
        return index
    }

    /** Delivers, in order, the held posts that no other running animation holds. */
    fun onAnimationFinish(index: Int) {
        if (animations.remove(index) == null) {
            return
        }
        val ready = heldPosts.filter { !isHeld(it.first) }
        heldPosts.removeAll(ready)
        ready.forEach { (id, args) -> deliver(id, args) }
    }

    companion object {
        const val fileUploaded = 1
        const val fileUploadFailed = 2
        const val filePreparingStarted = 3
        const val fileNewChunkAvailable = 4
        const val filePreparingFailed = 5
        const val socialSendStateChanged = 6
        const val updatesReceived = 7
        const val diceStickersDidLoad = 8
        const val needSetDayNightTheme = 9
        const val needCheckSystemBarColors = 10
        const val onRequestPermissionResultReceived = 11

        private val instances = List(4) { lazy { NotificationCenter(it) } }
        private val globalCenter by lazy { NotificationCenter(-1) }

        fun getInstance(account: Int): NotificationCenter = instances[account].value

        fun getGlobalInstance(): NotificationCenter = globalCenter
    }
}
