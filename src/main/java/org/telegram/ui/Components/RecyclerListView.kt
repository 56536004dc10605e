/*
 * Feeds every intercepted touch into a GestureDetector. On a single tap, the detector finds the
 * row under the finger and calls the click listener, so rows need no click handlers of their own.
 * A data observer is moved onto each new adapter and switches between the list and the empty view
 * whenever the item count may have changed.
 */
package org.telegram.ui.Components

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that reports taps on its rows (only rows its [SelectionAdapter] enables) and
 * shows an empty view instead of itself while its adapter has no items.
 */
class RecyclerListView(context: Context) : RecyclerView(context) {

    fun interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    abstract class SelectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /** Whether a tap on the holder's row is reported. */
        abstract fun isEnabled(holder: RecyclerView.ViewHolder): Boolean
    }

    private var emptyView: View? = null
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Observes only changes, inserts and removes; moves and range changes keep the count the same.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = checkIfEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkIfEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkIfEmpty()
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val listener = onItemClickListener ?: return false
            // Taps between rows or in the padding find no child and are not reported.
            val child = findChildViewUnder(e.x, e.y) ?: return false
            val position = getChildAdapterPosition(child)
            // A row that has no adapter position, such as one being removed, is skipped.
            if (position == NO_POSITION) return false
            val adapter = adapter
            // An adapter that is not a SelectionAdapter reports every row.
            if (adapter is SelectionAdapter && !adapter.isEnabled(getChildViewHolder(child))) return false
            child.playSoundEffect(SoundEffectConstants.CLICK)
            listener.onItemClick(child, position)
            return true
        }
    })

    init {
        addOnItemTouchListener(object : SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(e)
                // Returning false only watches the stream, so the list keeps scrolling and rows
                // keep their own touches.
                return false
            }
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        // Applies the current state at once rather than waiting for the next data change.
        checkIfEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // this.adapter is still the old adapter here; unregistering first stops its changes from
        // toggling this list after it is replaced.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkIfEmpty()
    }

    private fun checkIfEmpty() {
        // Without an empty view, this list's visibility is never changed here.
        val view = emptyView ?: return
        val empty = (adapter?.itemCount ?: 0) == 0
        view.visibility = if (empty) VISIBLE else GONE
        // INVISIBLE rather than GONE keeps the list's size in the layout while it is empty.
        visibility = if (empty) INVISIBLE else VISIBLE
    }
}
