/*
 * Shows a pull-to-refresh grid of mini app widgets and launchers below a themed header. Loading
 * runs as a coroutine on GlobalMainScope, started from onFragmentCreate and from each accepted
 * pull. Its results are kept in widgets and launchers, and updateItems then hands them to the
 * ListAdapter and scrolls back to the top. createView builds the action bar and the
 * HeaderBackground, reusing the existing PullLayout when its context matches and otherwise calling
 * createContent. While loadJob is non-null the title shows an Updating overlay and pulling is
 * disabled, and theme changes arrive through NotificationCenter and repaint via updateColors.
 */
package org.telegram.ui.MiniApps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScrollerCustom
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MiniApp
import org.telegram.messenger.MiniAppLoader
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.utils.GlobalMainScope
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.PullLayout
import org.telegram.ui.Components.RecyclerListView

/**
 * When initDescription is given, a load only resolves that description's widget and shows no
 * launchers; when it is null, everything MiniAppLoader returns is listed.
 */
class MiniAppHubActivity(private val initDescription: MiniApp.Description? = null) :
    BaseFragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Hands out the MiniAppTheme provider built in the field initializer, so every themed lookup
     * in this fragment goes through it.
     */
    override fun getResourceProvider(): MiniAppTheme.ResourcesProvider {
        return miniAppResourceProvider
    }

    /**
     * Loading starts before any view exists, so loadItems skips the action bar overlay here
     * because listView is not yet initialized.
     */
    override fun onFragmentCreate(): Boolean {
        NotificationCenter.getGlobalInstance()
            .addObserver(this, NotificationCenter.needSetDayNightTheme)
        loadItems()
        return super.onFragmentCreate()
    }

    override fun onFragmentDestroy() {
        super.onFragmentDestroy()
        NotificationCenter.getGlobalInstance()
            .removeObserver(this, NotificationCenter.needSetDayNightTheme)
        // Cancelling the job keeps a pending load from running updateItems after the fragment is
        // gone.
        loadJob?.cancel()
        loadJob = null
        headerBackground.destroy()
        widgetBindingCache.clear()
    }

    override fun createView(context: Context): View {
        actionBar.setTitle(LocaleController.getString(R.string.MiniAppHub))
        actionBar.setAllowOverlayTitle(true)
        actionBar.setBackButtonImage(R.drawable.ic_ab_back)
        actionBar.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                if (id == -1) {
                    finishFragment()
                }
            }
        })
        val resourceProvider = getResourceProvider()
        // On a repeated createView, whatever destroy() of the previous HeaderBackground returns is
        // passed to the new one; on the first call null is passed.
        headerBackground = HeaderBackground(
            actionBar,
            resourceProvider,
            if (::headerBackground.isInitialized) headerBackground.destroy() else null
        )
        // If the view is recreated on the same context, the existing PullLayout, with its list and
        // loaded items, is detached from its old parent and reused; a different context gets
        // freshly built content.
        if (::pullLayout.isInitialized && pullLayout.context == context) {
            AndroidUtilities.removeFromParent(pullLayout)
        } else {
            createContent(context)
        }
        val frameLayout = FrameLayout(parentActivity)
        frameLayout.layoutParams = LayoutHelper.createFrame(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        frameLayout.addView(
            pullLayout,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        fragmentView = frameLayout
        // Colors are applied without animation when the view is first built.
        updateColors(false)
        return fragmentView
    }

    private fun createContent(context: Context) {
        pullLayout = PullLayout(context)
        pullLayout.setPullText(LocaleController.getString(R.string.MiniAppRefreshSwipe))
        pullLayout.setReleaseText(LocaleController.getString(R.string.MiniAppRefreshRelease))
        // The archive pull-down color keys are remapped to the header background so the pull
        // indicator matches the header, and every other key resolves through the fragment's themed
        // colors.
        pullLayout.setResourcesProvider { key ->
            if (key == Theme.key_chats_archivePullDownBackground || key == Theme.key_chats_archivePullDownBackgroundActive ||
                key == Theme.key_avatar_backgroundArchivedHidden
            ) {
                return@setResourcesProvider getThemedColor(MiniAppTheme.Key.HEADER_BACKGROUND.value)
            }
            getThemedColor(key)
        }
        // Releasing the pull starts a new load, which cancels any load still in flight.
        pullLayout.setOnAcceptListener { loadItems() }
        val listLayout = FrameLayout(context)
        pullLayout.addView(
            listLayout,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val flickerLoadingView = FlickerLoadingView(context, getResourceProvider())
        flickerLoadingView.setColors(
            MiniAppTheme.Key.WINDOW_BACKGROUND.value,
            MiniAppTheme.Key.WINDOW_TEXT.value,
            -0x1
        )
        flickerLoadingView.setViewCustom(ListAdapter.FlickerCustomDelegate())
        listLayout.addView(
            flickerLoadingView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val adapter = ListAdapter(widgetBindingCache, getResourceProvider())
        listView = RecyclerListView(context)
        listView.isFocusable = true
        listView.itemAnimator = null
        // The grid is built with the adapter's minimum span count, and each item's width in spans
        // is decided by adapter.getSpanSize.
        val minSpanCount = ListAdapter.getMinSpanCount()
        val layoutManager =
            object : GridLayoutManager(context, minSpanCount) {}
        listView.layoutManager = layoutManager
        listView.adapter = adapter
        // The flicker placeholder stands in for the list while the adapter reports no items, as on
        // a first load.
        listView.setEmptyView(flickerLoadingView)
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // launchers share a row, everything else spans the full width
                return adapter.getSpanSize(position, minSpanCount)
            }
        })
        listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                adapter.getItemOffsets(parent.getChildViewHolder(view), parent.getChildAdapterPosition(view), outRect)
            }

            // The header's background and the rounded top of the list are drawn behind the rows.
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                adapter.getHeader(parent)?.let { headerBackground.drawContent(parent, it, c, false) }
            }
        })
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Each scroll passes the current header holder, possibly null, to HeaderBackground
                // so the header state follows the list position.
                headerBackground.updateContent(recyclerView, adapter.getHeader(recyclerView))
            }
        })
        // Positions without a launcher, such as widgets, are ignored; a launcher opens
        // MiniAppActivity with no start target.
        listView.setOnItemClickListener { _: View?, position: Int ->
            val launcher = adapter.getLauncher(position) ?: return@setOnItemClickListener
            openMiniApp(launcher.description, null)
        }
        listLayout.addView(
            listView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // If content is built while a load is still running, as when createView follows
        // onFragmentCreate, the overlay and disabled pull are set here because loadItems skipped
        // them; otherwise the stored items go to the adapter at once.
        val updating = loadJob != null
        pullLayout.isEnabled = !updating
        if (updating) {
            actionBar.setTitleOverlayTextCustom(
                "Updating",
                R.string.Updating,
                null
            )
        } else {
            adapter.setItems(widgets, launchers)
        }
    }

    override fun isSwipeBackEnabled(e: MotionEvent): Boolean {
        // Positions are made relative to parentLayout's view, the space the event coordinates are
        // read in. For example, with the parent at window y 100, the list at 300 and a child at
        // top 50, childY is 250, so a touch at y 260 reaches the holder as local y 10.
        parentLayout.view.getLocationInWindow(locationArray)
        val parentX = locationArray[0]
        val parentY = locationArray[1]
        listView.getLocationInWindow(locationArray)
        val listX = locationArray[0]
        val listY = locationArray[1]
        val x = e.x
        val y = e.y
        // holders under the touch point may veto the swipe-back gesture
        if (x >= listX - parentX && x < listX - parentX + listView.width) {
            if (y >= listY - parentY && y < listY - parentY + listView.height) {
                // Every SwipeBackHolder among the visible children is asked, not only the one
                // under the touch, and the first that returns false vetoes the gesture.
                var i = 0
                val count = listView.childCount
                while (i < count) {
                    val child = listView.getChildAt(i)
                    val holder = listView.getChildViewHolder(child)
                    if (holder is ListAdapter.SwipeBackHolder) {
                        val childX = child.left + listX - parentX
                        val childY = child.top + listY - parentY
                        val isSwipeBackEnabled = holder.isSwipeBackEnabled(x - childX, y - childY)
                        if (!isSwipeBackEnabled) {
                            return false
                        }
                    }
                    i++
                }
            }
        }
        return super.isSwipeBackEnabled(e)
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.needSetDayNightTheme) {
            // Theme changes before the view exists are ignored, since createView applies colors
            // itself.
            if (!::listView.isInitialized) return
            updateColors(true)
        }
    }

    private fun loadItems() {
        if (::listView.isInitialized) {
            actionBar.setTitleOverlayTextCustom(
                "Updating",
                R.string.Updating,
                null
            )
            pullLayout.isEnabled = false
        }
        // Only the newest load may write results, so any earlier job is cancelled before a new one
        // is launched.
        loadJob?.cancel()
        loadJob = null
        loadJob = GlobalMainScope.launch {
            if (initDescription == null) {
                // initLoading is true only when nothing has been loaded yet.
                val initLoading = widgets.isEmpty() && launchers.isEmpty()
                val all = MiniAppLoader.getInstance(currentAccount).load(initLoading)
                // Only entries with a widget become widgets, each description tied to its widget
                // reference, sorted by the Widget ordering and capped at four. Every entry, with
                // or without a widget, becomes a launcher.
                widgets = all.asSequence().mapNotNull {
                    val widget = it.widget ?: return@mapNotNull null
                    WidgetBinding.Widget(
                        description = it.description.withReference(widget.reference),
                        item = widget.value
                    )
                }.sorted().take(4).toList()
                launchers = all.map {
                    LauncherHolder.Launcher(it.description, it.launcher)
                }
            } else {
                // In single-description mode the widget is resolved by baseUrl; if nothing
                // resolves, the widget list is empty.
                val resolved = MiniAppLoader.getInstance(currentAccount)
                    .resolveWidget(initDescription.baseUrl)
                if (resolved != null) {
                    widgets = listOf(
                        WidgetBinding.Widget(
                            description = initDescription.withReference(resolved.reference),
                            item = resolved.value
                        )
                    )
                } else {
                    widgets = emptyList()
                }
                launchers = emptyList()
            }
            // Clearing loadJob before updateItems marks the load finished, so a later
            // createContent hands the stored items to the adapter.
            loadJob = null
            updateItems()
        }
    }

    private fun updateItems() {
        // If no view exists yet, the results stay in the fields until createContent passes them
        // on.
        if (!::listView.isInitialized) return
        actionBar.setTitleOverlayTextCustom(null, 0, null)
        pullLayout.isEnabled = true
        val adapter = listView.adapter as ListAdapter
        adapter.setItems(widgets, launchers)
        val smoothScroller = LinearSmoothScrollerCustom(
            listView.context,
            2
        )
        // After new items are set, the list scrolls smoothly back to the first position.
        smoothScroller.targetPosition = 0
        listView.layoutManager!!.startSmoothScroll(smoothScroller)
    }

    private fun updateColors(animated: Boolean) {
        // Does nothing before createView sets fragmentView; createView calls this itself right
        // after assigning it.
        val view = fragmentView ?: return
        view.setBackgroundColor(getThemedColor(MiniAppTheme.Key.WINDOW_BACKGROUND.value))
        (listView.adapter as ListAdapter).updateColors()
        pullLayout.updateColors()
        headerBackground.updateActionBar(animated)
    }

    override fun isLightStatusBar(): Boolean {
        // The status bar style follows what HeaderBackground reports for the action bar.
        return headerBackground.isLightActionBar()
    }

    fun openMiniApp(description: MiniApp.Description, startApp: MiniApp.Target?) {
        presentFragment(MiniAppActivity(description, startApp))
    }

    lateinit var headerBackground: HeaderBackground
    private lateinit var pullLayout: PullLayout
    private lateinit var listView: RecyclerListView
    private var loadJob: Job? = null
    /**
     * The factory returns null while the fragment has no context; each WidgetBinding opens mini
     * apps through openMiniApp and URLs through MiniAppCommon with this fragment. The cache is
     * cleared in onFragmentDestroy.
     */
    private val widgetBindingCache = WidgetBinding.Cache {
        context?.let { context ->
            WidgetBinding(
                context,
                ::openMiniApp,
                { MiniAppCommon.openUrl(this, it) }
            )
        }
    }
    /**
     * The base provider is passed as a lambda, so it is read whenever MiniAppTheme invokes it
     * rather than once here.
     */
    private val miniAppResourceProvider = MiniAppTheme.ResourcesProvider(true) { super.getResourceProvider() }
    private var widgets: List<WidgetBinding.Widget> = emptyList()
    private var launchers: List<LauncherHolder.Launcher> = emptyList()
    /**
     * Shared buffer for both getLocationInWindow calls; each result is copied out before the next
     * call overwrites it.
     */
    private val locationArray = IntArray(2)
}
