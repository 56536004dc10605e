/*
 * Feeds a RecyclerListView grid with one header row, full-width widget rows, then launcher tiles
 * whose first row uses the LARGE size and every later row the SMALL size. setItems rebuilds the
 * flat item list, records where widgets and launchers start and how many launcher rows exist, then
 * diffs against the previous list. getSpanSize, onBindViewHolder and getItemOffsets all read those
 * recorded positions, so they match the list only once setItems has run for it. A launcher's row
 * and column are recomputed by walking from the first launcher, using itemRowColumn as shared
 * scratch space. FlickerCustomDelegate draws a loading skeleton shaped like the same layout.
 */
package org.telegram.ui.MiniApps

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.roundToInt
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.LocaleController
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.Components.RecyclerListView

class ListAdapter(
    private val widgetBindingCache: WidgetBinding.Cache,
    private val resourcesProvider: MiniAppTheme.ResourcesProvider
) : RecyclerListView.SelectionAdapter() {

    private var items: List<Item> = emptyList()
    /**
     * Index of the first row after the header; since setItems always adds the header first, this
     * is 1 after any call, and top offsets compare against it.
     */
    private var firstItemPosition = 0
    /**
     * Equals items.size when there are no launchers, so no launcher position ever matches it.
     */
    private var firstLauncherPosition = 0
    private var launcherRowCount = 0
    /**
     * Scratch pair [row, column] overwritten by every getLauncherRowColumn call; callers read it
     * straight away.
     */
    private val itemRowColumn = IntArray(2)

    fun setItems(
        widgets: List<WidgetBinding.Widget>,
        launchers: List<LauncherHolder.Launcher>
    ) {
        // Pruning is skipped only on the first call with no widgets, because after any call items
        // holds at least the header.
        if (widgets.isNotEmpty() || items.isNotEmpty()) {
            val widgetIds = widgets.mapTo(HashSet()) { it.description.id }
            widgetBindingCache.retainAll(widgetIds)
        }
        // The old list must be captured before items is replaced, since the callback reads the new
        // list from items itself.
        diffUtilCallback.setOldItems(items)
        items = buildList {
            widgets.iterator().run {
                var widget = if (hasNext()) next() else null
                // Закреплённый первый виджет отображается в header-е, иначе header пустой
                add(Item.Header(widget?.takeIf { it.isPinned }))
                firstItemPosition = size
                // Незакреплённый первый виджет добавляем отдельной строкой
                widget?.takeIf { !it.isPinned }?.let { add(Item.Widget(it)) }
                // Добавляем остальные виджеты
                while (hasNext()) {
                    widget = next()
                    add(Item.Widget(widget))
                }
            }

            firstLauncherPosition = size
            launcherRowCount = if (launchers.isEmpty()) {
                0
            } else {
                launchers.forEach {
                    add(Item.Launcher(it))
                }
                // The last launcher's row index plus one gives the row count that getItemOffsets
                // uses to spot the bottom row.
                getLauncherRowColumn(size - 1, itemRowColumn)
                itemRowColumn[0] + 1
            }
        }
        DiffUtil.calculateDiff(diffUtilCallback).dispatchUpdatesTo(this)
        // Cleared so the callback keeps no stale list; its old-list methods would throw if
        // DiffUtil called them outside setItems.
        diffUtilCallback.setOldItems(null)
    }

    fun updateColors() {
        // A non-null payload lets the default item animator rebind the existing holders instead of
        // cross-fading copies.
        notifyItemRangeChanged(0, items.size, Unit)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    /**
     * Only launcher rows are selectable; the header and widgets are not.
     */
    override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean =
        ViewType.entries[holder.itemViewType] == ViewType.LAUNCHER

    fun getLauncher(position: Int): LauncherHolder.Launcher? =
        (items[position] as? Item.Launcher)?.launcher

    fun getSpanSize(position: Int, spanCount: Int): Int =
        when (items[position].viewType) {
            ViewType.HEADER, ViewType.WIDGET -> spanCount
            // Exact only when spanCount is a multiple of the size's column count, which
            // getMinSpanCount guarantees.
            ViewType.LAUNCHER -> spanCount / getLauncherSize(position).columns
        }

    private fun getLauncherSize(position: Int): LauncherHolder.Size =
        if (firstLauncherPosition >= 0 && position - firstLauncherPosition < LauncherHolder.Size.LARGE.columns)
            LauncherHolder.Size.LARGE
        else
            LauncherHolder.Size.SMALL

    /**
     * A change of size starts a new row, otherwise the column advances and wraps at size.columns.
     * Supposing LARGE had 2 columns and SMALL 4, launchers 0 to 6 land in rows 0,0,1,1,1,1,2. For
     * a position before the first launcher the loop never runs and row stays -1.
     */
    private fun getLauncherRowColumn(position: Int, outRowColumn: IntArray) {
        var row = -1
        var column = 0
        var rowSize: LauncherHolder.Size? = null
        var index = firstLauncherPosition
        while (index <= position) {
            val size = getLauncherSize(index)
            if (size != rowSize) {
                row++
                rowSize = size
                column = 0
            } else {
                if (row < 0) row = 0
                column++
                if (column == size.columns) {
                    row++
                    column = 0
                }
            }
            index++
        }
        outRowColumn[0] = row
        outRowColumn[1] = column
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (ViewType.entries[viewType]) {
            ViewType.HEADER -> HeaderHolder(parent, resourcesProvider, widgetBindingCache, 16)
            ViewType.WIDGET -> WidgetHolder(parent, resourcesProvider, widgetBindingCache, false)
            ViewType.LAUNCHER -> LauncherHolder(
                parent
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (ViewType.entries[holder.itemViewType]) {
            ViewType.HEADER ->
                (holder as HeaderHolder).update(
                    (items[position] as Item.Header).widget
                )

            ViewType.WIDGET ->
                (holder as WidgetHolder).update(
                    (items[position] as Item.Widget).widget
                )

            ViewType.LAUNCHER ->
                (holder as LauncherHolder).update(
                    (items[position] as Item.Launcher).launcher,
                    getLauncherSize(position)
                )
        }
    }

    fun getItemOffsets(
        holder: RecyclerView.ViewHolder,
        position: Int,
        outRect: Rect
    ) {
        when (ViewType.entries[holder.itemViewType]) {
            ViewType.HEADER -> {
                outRect.set(0, 0, 0, 0)
            }

            ViewType.WIDGET -> {
                val holder = holder as WidgetHolder
                // A negative position, as happens while a row is being removed, reuses the offsets
                // cached on the holder.
                if (position >= 0) {
                    val offsetX = dp(16f)
                    holder.lastOffsets.set(
                        offsetX,
                        if (position == firstItemPosition) offsetX else dp(22f) - offsetX,
                        offsetX,
                        offsetX
                    )
                }
                outRect.set(holder.lastOffsets)
            }

            ViewType.LAUNCHER -> {
                val holder = holder as LauncherHolder
                if (position >= 0) {
                    getLauncherRowColumn(position, itemRowColumn)
                    val row = itemRowColumn[0]
                    val column = itemRowColumn[1]
                    val size = getLauncherSize(position)
                    val offsetX = dp(16f)
                    val offsetY = dp(4f)
                    // Each cell's left plus right inset equals the row's two 16dp margins and its
                    // 4dp gaps shared equally. With four columns that is (32 + 12) / 4 = 11dp per
                    // cell.
                    val elementWidth =
                        (offsetX * 2 + offsetY * (size.columns - 1)) / size.columns.toFloat()
                    // start slides linearly from 16dp at column 0 to elementWidth − 16dp at the
                    // last column. With four columns, column 0 gets 16 and −5 and column 1 gets 9
                    // and 2, so adjacent cells are 4dp apart.
                    val start = offsetX - (offsetX * 2 - elementWidth) * (column / (size.columns - 1).toFloat())
                    val end = elementWidth - start
                    val isRtl = holder.itemView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                    val left = if (isRtl) end else start
                    val right = if (isRtl) start else end
                    val topOffsetY = dp(22f) - offsetX
                    holder.lastOffsets.set(
                        left.roundToInt(),
                        if (row != 0) 0 else if (position - column == firstItemPosition) offsetX else topOffsetY,
                        right.roundToInt(),
                        if (row == launcherRowCount - 1) offsetX else offsetY
                    )
                }
                outRect.set(holder.lastOffsets)
            }
        }
    }

    /**
     * Scans only attached children, so it returns null once the header has scrolled off; it relies
     * on HeaderHolder being a HeaderBackground.Header.
     */
    fun getHeader(recyclerView: RecyclerView): HeaderBackground.Header? {
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val childPosition = recyclerView.getChildAdapterPosition(child)
            if (childPosition >= 0) {
                val item = items[childPosition]
                if (item.viewType == ViewType.HEADER) {
                    return recyclerView.getChildViewHolder(child) as HeaderHolder
                }
            }
        }
        return null
    }

    private val diffUtilCallback = object : DiffUtil.Callback() {

        private var oldItems: List<Item>? = null

        fun setOldItems(oldItems: List<Item>?) {
            this.oldItems = oldItems
        }

        override fun getOldListSize(): Int = oldItems!!.size
        override fun getNewListSize(): Int = items.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldItems!![oldItemPosition].isSameItem(items[newItemPosition])

        // Always false, so every item kept across setItems is rebound with its new widget or
        // launcher data.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = false
    }

    interface SwipeBackHolder {
        fun isSwipeBackEnabled(x: Float, y: Float): Boolean
    }

    class FlickerCustomDelegate : FlickerLoadingView.CustomDelegate {

        private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Shifts the shimmer colours a little from the start colour toward the center colour, and
         * keeps the unshifted start colour for the tile backgrounds.
         */
        override fun updateColors(colors: IntArray) {
            val start = colors[0]
            val center = colors[1]
            colors[0] = ColorUtils.blendARGB(start, center, 0.16f)
            colors[1] = ColorUtils.blendARGB(start, center, 0.08f)
            backgroundPaint.color = start
        }

        override fun draw(view: View, canvas: Canvas, paint: Paint) {
            val offsetX = dp(16f).toFloat()
            val headerOffset = dp(22f).toFloat()
            val smallSpace = dp(4f).toFloat()
            val cornerRadius = dp(12f).toFloat()
            val headerTitleHeight = dp(32f).toFloat()
            val widgetHeight = dp(240f).toFloat()
            // The canvas is shifted by the 16dp margin, so x runs from 0 to fullWidth inside both
            // margins.
            val fullWidth = view.measuredWidth - 2 * offsetX
            var top = 0f
            val rectTmp = AndroidUtilities.rectTmp
            val isRtl = LocaleController.isRTL
            canvas.save()
            canvas.translate(offsetX, 0f)

            top += offsetX

            // Заглушка 1
            rectTmp.set(0f, top, fullWidth * 0.5f, top + headerTitleHeight)
            // In RTL the partial-width title bars are moved to the right edge.
            rectTmp.offset(if (isRtl) fullWidth - rectTmp.width() else 0f, 0f)
            canvas.drawRoundRect(rectTmp, cornerRadius, cornerRadius, paint)

            top += offsetX + headerTitleHeight

            // Заглушка 2
            rectTmp.set(0f, top, fullWidth * 0.8f, top + headerTitleHeight)
            rectTmp.offset(if (isRtl) fullWidth - rectTmp.width() else 0f, 0f)
            canvas.drawRoundRect(rectTmp, cornerRadius, cornerRadius, paint)

            top += headerTitleHeight + headerOffset

            // Заглушка 3
            rectTmp.set(0f, top, fullWidth, top + widgetHeight)
            canvas.drawRoundRect(0f, top, fullWidth, top + widgetHeight, cornerRadius, cornerRadius, paint)

            top += widgetHeight
            // The first skeleton row is large and preceded by 22dp; every later row is small and
            // preceded by 4dp. Rows are drawn until one starts past the view's height.
            var size = LauncherHolder.Size.LARGE

            // Заглушки лаунчеров
            while (top < view.measuredHeight) {
                var maxHeight = 0f
                val width = (fullWidth - (size.columns - 1) * smallSpace) / size.columns
                val spaceVertical = when (size) {
                    LauncherHolder.Size.SMALL -> smallSpace
                    LauncherHolder.Size.LARGE -> headerOffset
                }
                top += spaceVertical
                for (column in 0 until size.columns) {
                    val elementX = column * (width + smallSpace)
                    val elementHeight = LauncherHolder.Flicker.draw(
                        canvas,
                        elementX,
                        top,
                        width,
                        cornerRadius,
                        size,
                        paint,
                        backgroundPaint
                    )
                    // Each row advances by its tallest tile, as reported by the flicker drawer.
                    maxHeight = max(maxHeight, elementHeight)
                }
                top += maxHeight
                size = LauncherHolder.Size.SMALL
            }

            canvas.restore()
        }

        override fun getSize(): Int = 400

        override fun isHorizontal(): Boolean = true
    }

    private enum class ViewType {
        HEADER, WIDGET, LAUNCHER
    }

    private sealed interface Item {

        val viewType: ViewType

        fun isSameItem(other: Item): Boolean

        class Header(val widget: WidgetBinding.Widget?) : Item {
            override val viewType: ViewType
                get() = ViewType.HEADER

            /**
             * Any header matches any other header, so the header row keeps its view and is only
             * rebound when its pinned widget changes.
             */
            override fun isSameItem(other: Item): Boolean = other is Header
        }

        class Widget(val widget: WidgetBinding.Widget) : Item {
            override val viewType: ViewType
                get() = ViewType.WIDGET

            override fun isSameItem(other: Item): Boolean =
                other is Widget && widget.description.id == other.widget.description.id
        }

        class Launcher(val launcher: LauncherHolder.Launcher) : Item {
            override val viewType: ViewType
                get() = ViewType.LAUNCHER

            override fun isSameItem(other: Item): Boolean =
                other is Launcher && launcher.description.id == other.launcher.description.id
        }
    }

    companion object {
        /**
         * The product of every size's column count divides evenly by each one, so the spans in
         * getSpanSize come out whole.
         */
        fun getMinSpanCount(): Int =
            LauncherHolder.Size.entries.fold(1) { acc, value -> acc * value.columns }
    }
}
