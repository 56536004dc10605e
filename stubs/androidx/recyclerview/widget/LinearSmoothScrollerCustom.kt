// Stands in for LinearSmoothScrollerCustom of a patched RecyclerView build, which no public
// registry serves: a smooth scroller that brings its target to the top of the list in the
// POSITION_TOP scroll position mode, the only mode used here.
package androidx.recyclerview.widget

import android.content.Context

class LinearSmoothScrollerCustom(context: Context, private val scrollPosition: Int) : LinearSmoothScroller(context) {

    override fun getVerticalSnapPreference(): Int =
        if (scrollPosition == POSITION_TOP) SNAP_TO_START else super.getVerticalSnapPreference()

    companion object {
        const val POSITION_TOP = 2
    }
}
