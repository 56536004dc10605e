/*
 * Drives SocialActivity in a Robolectric app against a LocalServer whose /social/ URL is saved as
 * socialAppUrl before the app launches, so every page the screen loads is checked as that base
 * plus a path. Gallery answers MediaStore queries from its shared rows list, which each test fills
 * before it opens the attach dialog. holdServer parks the request connection on a latch, so a send
 * can be watched while it is RUNNING. What was actually sent is read back from
 * SocialServer.requests after a mark, and from the Updates that the NotificationCenter observer
 * collects. Teardown releases any held latch before it destroys the activity and closes the
 * server.
 */
package org.telegram.ui.Social

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.telegram.LocalServer
import org.telegram.idleUntil
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.MiniApp
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SocialController
import org.telegram.messenger.SocialController.SendTarget
import org.telegram.messenger.SocialController.TaskState
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.SocialServer
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.ChatAttachAlert
import org.telegram.ui.Components.RLottieImageView
import org.telegram.ui.DialogsActivity
import org.telegram.ui.MiniApps.all
import org.telegram.ui.MiniApps.calls
import org.telegram.ui.MiniApps.launch
import org.telegram.ui.MiniApps.open
import org.telegram.ui.MiniApps.settle
import org.telegram.ui.MiniApps.stack

/** The device's gallery: rows of MediaStore's images and videos tables. */
class Gallery : ContentProvider() {
    /**
     * isVideo decides which of MediaStore's two tables lists the row; the other fields fill the
     * values that query returns.
     */
    class Row(val id: Int, val file: File, val date: Long, val isVideo: Boolean = false)

    /**
     * Selection, arguments and sort order are ignored, so rows come back in list order. Each row
     * has eight values placed by position, so the projection must name exactly eight columns, or
     * MatrixCursor.addRow throws.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            /**
             * A uri with a video path segment, such as MediaStore's video table, lists only the
             * video rows; any other uri lists only the images.
             */
            rows.filter { it.isVideo == uri.pathSegments.contains("video") }
                .forEach { addRow(arrayOf(it.id, 1, it.file.path, it.date, 0, 100, 100, it.file.length())) }
        }

    /**
     * Nothing can be written: inserts give null, and deletes and updates report zero rows.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Shared by every provider instance and every test in the run; SocialActivityTest empties
         * it in its init block.
         */
        val rows = mutableListOf<Row>()
    }
}

/**
 * PausingWebViews is installed so the tests can read whether each page was last paused or resumed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PausingWebViews::class])
class SocialActivityTest {
    private val server = LocalServer()
    /**
     * Every page URL below is this base plus a path, for example base + "posts" for the feed.
     */
    private val base = server.url("/social/")
    private val controller get() = SocialController.getInstance(0)
    /**
     * Kotlin runs initializers in order, so the social URL is saved and account 0's controller is
     * cleaned up before launch starts the app; the init block below runs after this and can use
     * app.
     */
    private val app = run {
        ApplicationLoader.applicationContext.getSharedPreferences("mainconfig0", Context.MODE_PRIVATE).edit()
            .putString("socialAppUrl", base).commit()
        SocialController.getInstance(0).cleanup()
        launch()
    }
    /**
     * The latch of the latest holdServer call. close releases it, so a test that ends while the
     * server is held doesn't leave the callback waiting out its 10 s.
     */
    private var hold: CountDownLatch? = null
    /**
     * Every Updates object posted to updatesReceived on account 0, in arrival order; the observer
     * takes it from args[0].
     */
    private val updates = ArrayList<TLRPC.Updates>()
    private val observer = NotificationCenter.NotificationCenterDelegate { _, _, args -> updates += args[0] as TLRPC.Updates }

    init {
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.updatesReceived)
        // Gallery.rows outlives each test, so it is emptied before the test adds its own rows.
        Gallery.rows.clear()
        // Registers Gallery under MediaStore's authority, so the attach dialog's media queries are
        // answered from Gallery.rows.
        Robolectric.buildContentProvider(Gallery::class.java).create(MediaStore.AUTHORITY)
        // Reading media is granted up front; the gallery permission test denies it again.
        shadowOf(app.get().application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    @After
    fun close() {
        // Released first, so a callback blocked in holdServer can return before teardown.
        hold?.countDown()
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.updatesReceived)
        app.pause().stop().destroy()
        server.close()
    }

    /** Keeps the server from answering until released: its one connection waits in an earlier answer. */
    private fun holdServer() = CountDownLatch(1).also { latch ->
        hold = latch
        // The token request's completion waits on the latch for at most 10 s, which bounds how
        // long the server stays held if nothing counts the latch down.
        ConnectionsManager.getInstance(0).sendRequest(TLRPC.TL_account_requestApiToken(), { _, _ -> latch.await(10, TimeUnit.SECONDS) }, 0)
    }

    /**
     * The PNG's pixel size is what SocialServer later decodes and reports back in the photo's
     * sizes.
     */
    private fun image(name: String, width: Int, height: Int) = File(ApplicationLoader.applicationContext.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private val View.pages get() = all<WebView>()
    /**
     * Drops any fragment, so base + "posts#x" compares equal to base + "posts".
     */
    private fun WebView.loaded() = shadowOf(this).lastLoadedUrl.substringBefore('#')
    private val SocialActivity.title get() = actionBar!!.all<TextView>().first().text.toString()
    /**
     * The floating button is the only RLottieImageView whose parent is the fragment view itself;
     * single() fails unless there is exactly one.
     */
    private val SocialActivity.fab get() = fragmentView!!.all<RLottieImageView>().single { it.parent === fragmentView }
    private val SocialActivity.bulletin get() = fragmentView!!.all<SendingBulletin>().single()

    /** The bulletin's text and its button's, or null while it is hidden. */
    private fun SocialActivity.shown(): Pair<String, String>? = bulletin.takeIf { it.visibility == View.VISIBLE }
        ?.let { it.textView.text.toString() to it.button!!.all<TextView>().single().text.toString() }

    /** Opens the attach dialog from button, picks the gallery's items at positions, types text and sends. */
    private fun attachAndSend(button: View, text: String, vararg positions: Int): ChatAttachAlert {
        button.performClick()
        settle()
        // The dialog that the click just opened; the cast fails if something other than the attach
        // dialog showed.
        val alert = ShadowDialog.getLatestDialog() as ChatAttachAlert
        assertTrue(alert.isShowing)
        val list = alert.photoLayout.all<RecyclerView>().single()
        // Waits until the list holds at least one item per gallery row, since a click at a
        // position that hasn't loaded would find no view holder.
        idleUntil { list.adapter!!.itemCount >= Gallery.rows.size }
        settle()
        // Positions are clicked in the order given, and clicking a picked item again drops it, so
        // the clicks set the order of the attached media.
        positions.forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        alert.commentTextView.setText(text)
        // The send button is looked up in the dialog's own window by its "Send" content
        // description.
        alert.window!!.decorView.all<ImageView>().single { it.contentDescription == "Send" }.performClick()
        return alert
    }

    /**
     * The requests after index mark; each test takes mark as SocialServer.requests.size just
     * before its send.
     */
    private fun sentSince(mark: Int) = SocialServer.requests.drop(mark)

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // native graphics never runs the switch's reveal animation to its end
    fun feedAndMyPostsAreWebPagesThatTheMenuSwitches() {
        // A null reference opens the feed, whose page loads base + "posts".
        val screen = app.open(SocialActivity(null))
        val feed = screen.fragmentView!!.pages.single()
        assertEquals(base + "posts", feed.loaded())
        assertEquals("Feed", screen.title)

        // The screen has one menu item, and each click switches between the feed and My Posts.
        val menu = screen.actionBar!!.all<ActionBarMenuItem>().single()
        menu.performClick()
        settle()
        // The destructuring needs at least two pages. assertSame shows that the feed's web view is
        // kept and not rebuilt, and a second page is added for My Posts.
        val (first, mine) = screen.fragmentView!!.pages
        assertSame(feed, first)
        assertEquals(base + "users/self/posts", mine.loaded())
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(feed.visibility, mine.visibility))
        // The hidden page is paused and the shown one is resumed, as read through the
        // PausingWebViews shadow.
        assertEquals(listOf(true, false), listOf(feed, mine).map { Shadow.extract<PausingWebViews>(it).paused })
        assertEquals("My Posts", screen.title)

        menu.performClick()
        settle()
        // Switching back reuses both pages instead of adding a third.
        assertEquals(2, screen.fragmentView!!.pages.size)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(feed.visibility, mine.visibility))
        assertEquals("Feed", screen.title)
    }

    @Test
    fun textAndPickedPhotosBecomeAPostThatEachPageHearsOf() {
        // Wide has the later date (3) and is expected at list position 0; tall, dated 2, is at
        // position 1.
        Gallery.rows += Gallery.Row(1, image("wide.png", 200, 100), 3)
        Gallery.rows += Gallery.Row(2, image("tall.png", 100, 300), 2)
        val screen = app.open(SocialActivity(null))
        // Switching to My Posts first leaves two pages on screen, so the new-post event can be
        // checked on both of them.
        screen.actionBar!!.all<ActionBarMenuItem>().single().performClick()
        settle()
        val fab = screen.fab
        val mark = SocialServer.requests.size

        // Picked tall, wide, dropped tall and picked it again: wide goes first.
        val latch = holdServer()
        // The clicks 1, 0, 1, 1 attach wide first and tall second.
        val alert = attachAndSend(fab, "hello", 1, 0, 1, 1)
        assertFalse(alert.isShowing)
        // The held server keeps the send RUNNING, so the sending bulletin and its CANCEL button
        // can be checked.
        assertEquals(TaskState.RUNNING, controller.getSendState(SendTarget.Post))
        assertEquals("Sending…" to "CANCEL", screen.shown())
        // Tapping the button while a send runs doesn't bring the attach dialog back.
        fab.performClick()
        settle()
        assertFalse(alert.isShowing)

        // Releasing the latch lets the send go through.
        latch.countDown()
        idleUntil(10_000) { controller.getSendState(SendTarget.Post) == TaskState.SUCCESS }
        screen.fragmentView!!.pages.forEach {
            // calls() parses each page's last evaluated script, and the first call it finds must
            // be the new-post event.
            assertEquals("social:on-new-post", shadowOf(it).lastEvaluatedJavascript.calls().getJSONObject(0)["method"])
        }
        // A success shows for 1.5 s (the idling above has run its animations, about 0.5 s).
        settle()
        assertEquals("Sent" to "", screen.shown())
        assertEquals(TaskState.SUCCESS, controller.getSendState(SendTarget.Post))
        // About 0.5 s of idling plus the 1.3 s here passes the 1.5 s, after which the state is
        // dropped to null and the bulletin hides.
        settle(1300)
        assertNull(controller.getSendState(SendTarget.Post))
        assertNull(screen.shown())

        // The Updates reach the observer separately from the state change, so the test waits for
        // them too.
        idleUntil(10_000) { updates.isNotEmpty() }
        assertEquals("hello", sentSince(mark).filterIsInstance<TLRPC.TL_social_sendPost>().single().message)
        // SocialServer answers with one TL_updateNewMessage per attached photo, and each photo's
        // last size holds the width and height decoded from the PNG.
        val sizes = updates.single().updates.filterIsInstance<TLRPC.TL_updateNewMessage>()
            .map { it.message!!.media!!.photo!!.sizes.last().let { s -> s.w to s.h } }
        // Wide at 200×100 comes before tall at 100×300, the order that the clicks set.
        assertEquals(listOf(200 to 100, 100 to 300), sizes)
    }

    @Test
    fun failuresShowErrorsRetryAndCancelWhileRunning() {
        // gone.png is never written, so this photo can't be read; with the later date (2) it sits
        // at position 0.
        Gallery.rows += Gallery.Row(1, File(ApplicationLoader.applicationContext.cacheDir, "gone.png"), 2)
        // A zero-byte video at position 1; its upload fails, which leads to the retry below.
        Gallery.rows += Gallery.Row(2, File(ApplicationLoader.applicationContext.cacheDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }, 1, true)
        val screen = app.open(SocialActivity(null))
        val fab = screen.fab

        // A photo that can't be read never reaches the send, which fails after 10 s and shows for 2.75 s.
        attachAndSend(fab, "", 0)
        // 10.5 s passes the 10 s after which the send fails.
        settle(10_500)
        assertEquals(TaskState.ERROR, controller.getSendState(SendTarget.Post))
        assertEquals("Sending failed" to "", screen.shown())
        // About 2.5 s after the failure, the state is still ERROR.
        settle(2000)
        assertEquals(TaskState.ERROR, controller.getSendState(SendTarget.Post))
        // Now about 3.3 s after the failure, past the 2.75 s that the error shows for, so the
        // bulletin is hidden.
        settle(800)
        assertNull(screen.shown())

        // A video whose upload fails leaves a retry (it shows until used); the retry can be cancelled while it runs.
        attachAndSend(fab, "again", 1)
        idleUntil(10_000) { controller.getSendState(SendTarget.Post) == TaskState.RETRY }
        // Three more seconds, longer than an error would show, prove that the retry bulletin
        // stays.
        settle(3000)
        assertEquals("Sending failed" to "RETRY", screen.shown())
        val button = screen.bulletin.button!!
        // Holds the server so the retried send stays RUNNING long enough to be cancelled.
        holdServer()
        // The same button first retries, and then, labelled CANCEL, cancels.
        button.performClick()
        settle()
        assertEquals(TaskState.RUNNING, controller.getSendState(SendTarget.Post))
        assertEquals("Sending…" to "CANCEL", screen.shown())
        button.performClick()
        settle()
        // A cancelled send leaves no state and no bulletin.
        assertNull(controller.getSendState(SendTarget.Post))
        assertNull(screen.shown())
    }

    @Test
    fun commentsLinkOpensThePageThatSendsTypedTextAndAttachOpensTheDialog() {
        // A page's link to a post's comments comes back to the app as a VIEW intent.
        Browser.openUrl(app.get(), MiniApp.Reference("users/5/posts/7/comments").toUri("social").toString())
        // Handing that intent back to the running activity is what opens the comments screen.
        app.newIntent(shadowOf(app.get()).nextStartedActivity)
        settle()
        val screen = app.stack.lastFragment as SocialActivity
        val page = screen.fragmentView!!.pages.single()
        assertEquals(base + "users/5/posts/7/comments", page.loaded())
        assertEquals("Comments", screen.title)
        // A comments screen has no menu item for switching pages.
        assertTrue(screen.actionBar!!.all<ActionBarMenuItem>().isEmpty())
        val input = screen.fragmentView!!.all<ChatActivityEnterView>().single()
        // The input sits below the page and reaches the bottom of the fragment view.
        assertTrue(input.top >= page.bottom && input.bottom == screen.fragmentView!!.height)

        val send = input.all<ImageView>().single { it.contentDescription == "Send" }
        input.all<EditText>().single().setText("nice")
        val mark = SocialServer.requests.size
        val latch = holdServer()
        send.performClick()
        // The target names post 7 of user 5, the ids in the opened path.
        val target = SendTarget.Comment(5, 7)
        assertEquals(TaskState.RUNNING, controller.getSendState(target))
        // The send button stays disabled while the comment is sent and is enabled again once the
        // send succeeds.
        assertFalse(send.isEnabled)
        latch.countDown()
        idleUntil(10_000) { controller.getSendState(target) == TaskState.SUCCESS }
        assertTrue(send.isEnabled)
        val comment = sentSince(mark).filterIsInstance<TLRPC.TL_social_sendComment>().single()
        // The request carries the author id, the post id and the typed text unchanged.
        assertEquals(listOf(5L, 7L, "nice"), listOf(comment.original_post_author_id, comment.original_post_id, comment.message))
        // The page learns of the comment through a script call whose method is
        // social:on-new-comment.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("\"method\":\"social:on-new-comment\""))

        // Attach opens the dialog, and with it the finished send is let go.
        input.all<ImageView>()[1].performClick()
        settle()
        assertTrue((ShadowDialog.getLatestDialog() as ChatAttachAlert).isShowing)
        // Opening the dialog drops the finished comment's SUCCESS state.
        assertNull(controller.getSendState(target))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backClosesThePopupThenWalksHistoryThenTheScreen() {
        // Opening with a comments reference builds the input below the page without going through
        // an intent.
        val screen = app.open(SocialActivity(MiniApp.Reference("users/5/posts/7/comments")))
        val page = screen.fragmentView!!.pages.single()
        val input = screen.fragmentView!!.all<ChatActivityEnterView>().single()
        // The input's first ImageView opens its popup.
        input.all<ImageView>().first().performClick()
        settle()
        assertTrue(input.isPopupShowing())
        // The two history entries give the page one step to go back.
        shadowOf(page).pushEntryToHistory(base + "users/5/posts/7/comments")
        shadowOf(page).pushEntryToHistory(base + "users/5/posts")

        // The first back only closes the popup; the page stays on the last pushed URL.
        app.get().onBackPressed()
        settle()
        assertFalse(input.isPopupShowing())
        assertEquals(base + "users/5/posts", page.url)
        // The second back takes the page one step back in its history, and the screen stays on
        // top.
        app.get().onBackPressed()
        settle()
        assertEquals(base + "users/5/posts/7/comments", page.url)
        assertSame(screen, app.stack.lastFragment)
        // With no history left, back closes the screen, and DialogsActivity is on top again.
        app.get().onBackPressed()
        settle()
        assertTrue(app.stack.lastFragment is DialogsActivity)
    }

    @Test
    fun galleryAsksForAccessAndLoadsOnceItIsGranted() {
        val permissions = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Denies the permissions that the init block granted.
        shadowOf(app.get().application).denyPermissions(*permissions)
        Gallery.rows += Gallery.Row(1, image("a.png", 10, 10), 1)
        val screen = app.open(SocialActivity(null))
        screen.fab.performClick()
        settle()
        val layout = (ShadowDialog.getLatestDialog() as ChatAttachAlert).photoLayout
        val list = layout.all<RecyclerView>().single()
        // No items load while access is denied.
        assertEquals(0, list.adapter!!.itemCount)
        layout.all<TextView>().single { it.text == "Allow access" }.performClick()
        // The Allow access button asks for both permissions with request code 4.
        assertEquals(4, shadowOf(app.get()).lastRequestedPermission.requestCode)

        shadowOf(app.get().application).grantPermissions(*permissions)
        // The result is delivered by hand, with grant code 0 (PERMISSION_GRANTED) for both
        // permissions.
        app.get().onRequestPermissionsResult(4, permissions, intArrayOf(0, 0))
        // Once access is granted, the single gallery row loads and the Allow access prompt hides.
        idleUntil { list.adapter!!.itemCount == 1 }
        assertFalse(layout.all<TextView>().single { it.text == "Allow access" }.isShown)
    }
}
