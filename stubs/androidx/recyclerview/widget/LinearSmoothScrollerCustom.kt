// Stands in for LinearSmoothScrollerCustom of a patched RecyclerView build, which no public
// registry serves: a smooth scroller that brings its target to the top, the end or the middle of
// the list, by its scroll position mode.
package androidx.recyclerview.widget

import android.content.Context

class LinearSmoothScrollerCustom(context: Context, private val scrollPosition: Int) : LinearSmoothScroller(context) {

    override fun getVerticalSnapPreference(): Int = when (scrollPosition) {
        POSITION_TOP -> SNAP_TO_START
        POSITION_END -> SNAP_TO_END
        else -> SNAP_TO_ANY
    }

    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
        if (scrollPosition == POSITION_MIDDLE) {
            return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2
        }
        return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference)
    }

    companion object {
        const val POSITION_MIDDLE = 0
        const val POSITION_END = 1
        const val POSITION_TOP = 2
    }
}
