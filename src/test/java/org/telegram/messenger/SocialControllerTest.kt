/*
 * Drives SocialController sends of text, photos, files and converted videos against the in-process
 * SocialServer, which records every request in `SocialServer.requests`. Observers collect each
 * Updates posted on updatesReceived, and each send-state change together with the state read at
 * that moment. `runSend` starts a send and idles the main looper until the state settles.
 * `sinceMark` then picks out the requests made after a saved index. Tests that must act between
 * two steps of a send use `stepUntil`, which runs the main looper one task at a time.
 */
package org.telegram.messenger

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.telegram.idleUntil
import org.telegram.messenger.SocialController.SendTarget
import org.telegram.messenger.SocialController.TaskState
import org.telegram.tgnet.SocialServer
import org.telegram.tgnet.TLRPC

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialControllerTest {
    /**
     * Getters fetch account 0's instances on each use rather than holding them.
     */
    private val controller get() = SocialController.getInstance(0)
    private val center get() = NotificationCenter.getInstance(0)
    private val received = ArrayList<TLRPC.Updates>()
    private val states = ArrayList<Pair<SendTarget, TaskState?>>()
    /**
     * On socialSendStateChanged, the state is read when the notification arrives, so `states`
     * records the sequence the observer actually saw, with null once a send is gone.
     */
    private val observer = NotificationCenter.NotificationCenterDelegate { id, _, args ->
        if (id == NotificationCenter.updatesReceived) {
            received += args[0] as TLRPC.Updates
        } else {
            val target = args[0] as SendTarget
            states += target to controller.getSendState(target)
        }
    }

    /**
     * Registered before each test and removed after it, so every test starts with empty lists and
     * leaves no observer behind.
     */
    @Before
    fun observe() {
        center.addObserver(observer, NotificationCenter.updatesReceived)
        center.addObserver(observer, NotificationCenter.socialSendStateChanged)
    }

    @After
    fun stop() {
        center.removeObserver(observer, NotificationCenter.updatesReceived)
        center.removeObserver(observer, NotificationCenter.socialSendStateChanged)
    }

    /**
     * Writes the bytes into the app cache directory; the same name overwrites an earlier file.
     */
    private fun file(name: String, bytes: ByteArray) = File(ApplicationLoader.applicationContext.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * A solid red PNG of the given size, so the sent photo's sizes can be checked against it.
     */
    private fun image(name: String, width: Int, height: Int) = File(ApplicationLoader.applicationContext.cacheDir, name).apply {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun media(file: File) = SendMessagesHelper.SendingMediaInfo().apply { path = file.path }

    /** The key under which the app records a file it sent. */
    private fun sentKey(file: File) = "${file.path}${file.length()}${file.lastModified()}"

    /**
     * Keeps only new-message updates; `!!` requires each to carry a message.
     */
    private fun TLRPC.Updates.messages() = updates.filterIsInstance<TLRPC.TL_updateNewMessage>().map { it.message!! }

    /**
     * `mark` is `requests.size` taken before an action, so dropping that many leaves only the
     * requests the action caused.
     */
    private fun <T> sinceMark(mark: Int, type: Class<T>) = SocialServer.requests.drop(mark).filterIsInstance(type)

    /** Runs action, then the app until the target's send ends (with its Updates, on success); gives the end state. */
    private fun runSend(target: SendTarget, action: () -> Unit): TaskState? {
        // SUCCESS can be reached before the Updates is posted. Waiting for `received` to grow past
        // `before` makes `received.last()` the new Updates. ERROR, RETRY or null end the wait at
        // once.
        val before = received.size
        action()
        idleUntil(10_000) {
            val state = controller.getSendState(target)
            state != TaskState.RUNNING && (state != TaskState.SUCCESS || received.size > before)
        }
        return controller.getSendState(target)
    }

    private fun send(target: SendTarget, text: String, vararg files: File): TLRPC.Updates {
        // Sends with no entities and the files as media; fails unless the send ends in SUCCESS.
        assertEquals(TaskState.SUCCESS, runSend(target) { controller.send(target, text, emptyList(), files.map(::media)) })
        return received.last()
    }

    /** Runs the main looper one task at a time until done holds, so nothing more runs on it. */
    private fun stepUntil(done: () -> Boolean) {
        // Running one task at a time lets the caller act between two steps of a send. When the
        // looper is idle, it sleeps 2 ms so background threads can post more work. It throws
        // "timed out" after 10 seconds.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
        }
    }

    @Test
    fun textPostGoesOutAndItsUpdatesReachObservers() {
        val updates = send(SendTarget.Post, "hello")
        // A successful send shows exactly two state changes: RUNNING, then SUCCESS.
        assertEquals(listOf(SendTarget.Post to TaskState.RUNNING, SendTarget.Post to TaskState.SUCCESS), states)
        assertEquals(listOf("hello"), updates.messages().map { it.message })
    }

    @Test
    fun commentWithTwoPhotosGoesToTheUsersPostInOneRequest() {
        // Judging by the checks below, 42 becomes the message's peer user_id and 7 its
        // reply_to_msg_id.
        val target = SendTarget.Comment(42, 7)
        val messages = send(target, "", image("a.png", 200, 100), image("b.png", 100, 300)).messages()
        // Both photos in one Updates, each as its largest size.
        assertEquals(listOf(200 to 100, 100 to 300), messages.map { it.media!!.photo!!.sizes.last().let { size -> size.w to size.h } })
        messages.forEach {
            assertEquals(42L, it.peer_id!!.user_id)
            assertEquals(7, it.reply_to!!.reply_to_msg_id)
        }
    }

    @Test
    fun sentPhotoGoesAgainByReferenceAndAStaleReferenceIsRefreshed() {
        val photo = image("again.png", 300, 200)
        // The id of the photo as first uploaded; re-sends must keep it.
        val id = send(SendTarget.Post, "", photo).messages().single().media!!.photo!!.id

        /** Posts the photo again; gives the sent photo's id and the requests that took. */
        fun postAgain(): Pair<Long, List<Class<*>>> {
            val mark = SocialServer.requests.size
            val sent = send(SendTarget.Post, "", photo).messages().single().media!!.photo!!.id
            return sent to SocialServer.requests.drop(mark).map { it.javaClass }
        }

        // No upload: it goes by reference.
        assertEquals(id to listOf(TLRPC.TL_social_sendPost::class.java), postAgain())
        // A renewed reference is refused, fetched again through the message it was sent in, and sent.
        SocialServer.expireFileReferences()
        // The first sendPost is refused for the stale reference. The photo is then fetched again
        // with getMessages, and the second sendPost succeeds under the same id.
        val refreshed = listOf(TLRPC.TL_social_sendPost::class.java, TLRPC.TL_messages_getMessages::class.java, TLRPC.TL_social_sendPost::class.java)
        assertEquals(id to refreshed, postAgain())
    }

    @Test
    fun referenceRefusedAgainAfterItsRefreshIsUploaded() {
        val target = SendTarget.Comment(1, 1)
        val file = file("notes.txt", ByteArray(1000) { it.toByte() })
        // The first send uploads the file and records it as sent.
        val document = send(target, "", file).messages().single().media!!.document!!
        SocialServer.expireFileReferences()
        val mark = SocialServer.requests.size
        assertEquals(TaskState.SUCCESS, runSend(target) {
            controller.send(target, "", emptyList(), listOf(media(file)))
            // The fresh reference goes stale again before the app sends it.
            stepUntil { sinceMark(mark, TLRPC.TL_messages_getMessages::class.java).isNotEmpty() }
            SocialServer.expireFileReferences()
        })
        // After the refreshed reference is refused, the file is uploaded anew, giving a document
        // with a new id.
        assertNotEquals(document.id, received.last().messages().single().media!!.document!!.id)
        // Three sendComment requests: one for the stale reference, one for the refreshed reference
        // that went stale again, and one after the upload.
        assertEquals(3, sinceMark(mark, TLRPC.TL_social_sendComment::class.java).size)
    }

    @Test
    fun failedUploadEndsInRetryAndRetrySendsTheRestUnderTheSameRandomId() {
        val target = SendTarget.Post
        val good = file("good.txt", ByteArray(500) { 1 })
        val document = send(target, "", good).messages().single().media!!.document!!
        // An empty file recorded as sent in a message that is gone: its stale reference can't be
        // refreshed and its upload fails.
        val empty = file("empty.txt", ByteArray(0))
        // The empty file's sent-key now points at the good file's document. Once references
        // expire, that reference cannot be refreshed, and uploading zero bytes fails.
        SendMessagesHelper.getInstance(0).putSentFile(sentKey(empty), document, "sent_0")
        SocialServer.expireFileReferences()
        val mark = SocialServer.requests.size

        // The failure ends in RETRY, not ERROR, after exactly one sendPost, whose random_id is
        // kept.
        assertEquals(TaskState.RETRY, runSend(target) { controller.send(target, "again", emptyList(), listOf(media(empty), media(good))) })
        val randomId = sinceMark(mark, TLRPC.TL_social_sendPost::class.java).single().random_id

        assertEquals(TaskState.SUCCESS, runSend(target) { controller.retrySend(target) })
        val updates = received.last()
        // The retry reuses that random_id, as the update mapping it to the new message shows.
        assertEquals(randomId, updates.updates.filterIsInstance<TLRPC.TL_updateMessageID>().single().random_id)
        val message = updates.messages().single()
        assertEquals("again", message.message)
        // The message holds only good.txt: the empty file is left out of the retried send.
        assertEquals("good.txt", message.media!!.document!!.attributes.single().file_name)
    }

    @Test
    fun emptySendFailsAndARunningSendIsCancelledOrKeptAgainstASecond() {
        val empty = SendTarget.Comment(2, 1)
        // No text and no media ends in ERROR.
        assertEquals(TaskState.ERROR, runSend(empty) { controller.send(empty, "", emptyList(), emptyList()) })

        // Cancelled before it goes out: nothing is sent.
        val target = SendTarget.Comment(2, 2)
        val mark = SocialServer.requests.size
        // Cancelling before the looper runs means nothing goes out. The state drops to null, and
        // the observer sees RUNNING, then null.
        controller.send(target, "cancelled", emptyList(), emptyList())
        controller.cancelSend(target)
        assertNull(controller.getSendState(target))
        assertEquals(listOf(target to TaskState.RUNNING, target to null), states.filter { it.first == target })

        // A second send while one runs is refused, and its media closed (its own copy deleted).
        val copy = file("copy.txt", ByteArray(100))
        assertEquals(TaskState.SUCCESS, runSend(target) {
            controller.send(target, "first", emptyList(), emptyList())
            // This second send comes while "first" is still running, so it is refused. Because
            // canDeleteAfter is set, its file is deleted.
            controller.send(target, "second", emptyList(), listOf(media(copy).apply { canDeleteAfter = true }))
        })
        assertFalse(copy.exists())
        assertEquals(listOf("first"), received.last().messages().map { it.message })
        // `mark` was taken before the cancelled send, so this shows that neither "cancelled" nor
        // "second" reached the server.
        assertEquals(listOf("first"), sinceMark(mark, TLRPC.TL_social_sendComment::class.java).map { it.message })
    }

    @Test
    fun videosThatNeedConvertingAreUploadedAsTheEncoderWritesThem() {
        val target = SendTarget.Comment(3, 3)
        // Seeded random data of 200,000 and 300,000 bytes, so the content is the same on every
        // run.
        val sources = listOf(file("a.mp4", Random(1).nextBytes(200_000)), file("b.mp4", Random(2).nextBytes(300_000)))
        val media = sources.map { source ->
            media(source).apply {
                isVideo = true
                // Asking for 1280x720 output from a 1920x1080 source is what makes these videos
                // need converting.
                videoEditedInfo = VideoEditedInfo().apply {
                    originalPath = source.path
                    originalWidth = 1920
                    originalHeight = 1080
                    resultWidth = 1280
                    resultHeight = 720
                    estimatedSize = source.length()
                }
            }
        }
        val mark = SocialServer.requests.size
        assertEquals(TaskState.SUCCESS, runSend(target) { controller.send(target, "", emptyList(), media) })

        // Each video's own output went up, part after part, while the encoder wrote it.
        val documents = received.last().messages().map { it.media!!.document!! }
        // The checks require the encoder's output to match the sources here. Each document's size
        // equals its source's length, and the first keeps the 1280 result width.
        assertEquals(sources.map { it.length() }, documents.map { it.size })
        assertEquals(1280, documents[0].attributes.single().w)
        // Groups the uploaded parts by file_id, orders them by file_part and joins their bytes.
        // Every source must equal one such rebuilt file.
        val uploaded = sinceMark(mark, TLRPC.TL_upload_saveFilePart::class.java).groupBy { it.file_id }.values
            .map { parts -> parts.sortedBy { it.file_part }.fold(ByteArray(0)) { all, part -> all + part.bytes } }
        sources.forEach { source -> assertTrue(uploaded.any { it.contentEquals(source.readBytes()) }) }
    }
}
