/*
 * Sends social posts and comments, one send per target, with media attached. Each target has a
 * Task entry in sendTasks: a Running entry holds a SendTask, whose coroutine job collects the
 * media prepared by SendMessagesHelper and uploads or converts each item. The job then builds a
 * sendPost or sendComment request and resends it after refreshing expired file references. The
 * entry ends as Success, or as Error with or without retry data. Five NotificationCenter
 * notifications about uploads and file preparation become Event objects, which pass from every
 * running SendTask to its InputMedia items and their Request wrappers. The job is resumed whenever
 * some item's input changes, and each state change is broadcast as socialSendStateChanged.
 */
package org.telegram.messenger

import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.telegram.messenger.utils.GlobalMainScope
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.sendRequest

class SocialController(account: Int) : BaseController(account), NotificationCenter.NotificationCenterDelegate {

    companion object : ControllerCompanion<SocialController>(::SocialController)

    /**
     * Keys sendTasks. Post carries no data, so all posts share one slot. Comment is a data class
     * compared on userId and postId, so there is one slot per commented post.
     */
    sealed interface SendTarget {
        data object Post : SendTarget
        data class Comment(val userId: Long, val postId: Long) : SendTarget
    }

    /**
     * Reported by getSendState. RETRY means the send failed and its retry data was kept; ERROR
     * means it failed with nothing kept.
     */
    enum class TaskState {
        RUNNING,
        SUCCESS,
        ERROR,
        RETRY,
    }

    /**
     * Only Running has a non-null running, and only Error can carry retryData. The out variance
     * lets Success, typed with Nothing, be stored in a map of Task<SendTask, SendData>.
     */
    private sealed interface Task<out T : Any, out E : Any> {
        val running: T?
        val retryData: E?
        val state: TaskState

        class Running<T : Any>(override val running: T) : Task<T, Nothing> {
            override val retryData: Nothing? get() = null
            override val state get() = TaskState.RUNNING
        }

        class Error<E : Any>(override val retryData: E?) : Task<Nothing, E> {
            override val running: Nothing? get() = null
            /**
             * cancelWithError(true) builds retry data, giving RETRY; cancelWithError(false) passes
             * null, giving ERROR.
             */
            override val state
                get() = when (retryData) {
                    null -> TaskState.ERROR
                    else -> TaskState.RETRY
                }
        }

        object Success : Task<Nothing, Nothing> {
            override val running: Nothing? get() = null
            override val retryData: Nothing? get() = null
            override val state get() = TaskState.SUCCESS
        }
    }

    /**
     * Absent entry means no state: getSendState returns null, and retrySend and cancelSend do
     * nothing.
     */
    private val sendTasks = HashMap<SendTarget, Task<SendTask, SendData>>()

    fun getSendState(target: SendTarget): TaskState? = sendTasks[target]?.state

    /**
     * These five ids are exactly the ones getEvent translates; any other id yields no event.
     */
    init {
        notificationCenter.addObserver(this, NotificationCenter.fileUploaded)
        notificationCenter.addObserver(this, NotificationCenter.fileUploadFailed)
        notificationCenter.addObserver(this, NotificationCenter.filePreparingStarted)
        notificationCenter.addObserver(this, NotificationCenter.filePreparingFailed)
        notificationCenter.addObserver(this, NotificationCenter.fileNewChunkAvailable)
    }

    /**
     * Only entries still Running receive events; finished Success or Error entries have no
     * SendTask. Each task ignores events that match none of its own requests.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        getEvent(id, args)?.also { event ->
            sendTasks.values.mapNotNull { it.running }.forEach { it.onEvent(event) }
        }
    }

    /**
     * Arguments are read by position. A missing or wrongly typed argument returns null, so that
     * notification is dropped and not forwarded.
     */
    private fun getEvent(id: Int, args: Array<out Any?>): Event? {
        when (id) {
            NotificationCenter.fileUploaded -> {
                val location = (args[0] as? String) ?: return null
                val file = (args[1] as? TLRPC.InputFile) ?: return null
                return Event.Upload.Success(location, file)
            }

            NotificationCenter.fileUploadFailed -> {
                val location = (args[0] as? String) ?: return null
                return Event.Upload.Error(location)
            }

            NotificationCenter.filePreparingStarted -> {
                val message = (args[0] as? MessageObject) ?: return null
                val location = (args[1] as? String) ?: return null
                return Event.Prepare.Started(message, location)
            }

            NotificationCenter.filePreparingFailed -> {
                val message = (args[0] as? MessageObject) ?: return null
                return Event.Prepare.Error(message)
            }

            NotificationCenter.fileNewChunkAvailable -> {
                val message = (args[0] as? MessageObject) ?: return null
                val location = (args[1] as? String) ?: return null
                val availableSize = (args[2] as? Long) ?: return null
                val totalSize = (args[3] as? Long) ?: return null
                val progress = (args[4] as? Float) ?: return null
                return Event.Prepare.NewChunk(message, location, availableSize, totalSize, progress)
            }
        }

        return null
    }

    /**
     * Removes the entry only when it is still Running with this same SendTask, otherwise puts it
     * back and returns false. Example: task A was replaced by B through send(); A's cancel finds
     * B, restores it and returns false, so A cannot overwrite B's state. A missing key also gives
     * false.
     */
    private fun <K : Any, T : Any, E : Any> MutableMap<K, Task<T, E>>.removeRunning(
        key: K,
        running: T,
    ) = remove(key)?.let {
        if (it.running == running) {
            true
        } else {
            this[key] = it
            false
        }
    } ?: false

    /**
     * Values are copied and the map cleared before cancelling, so each SendTask.cancel finds no
     * entry in removeRunning and posts no state change.
     */
    fun cleanup() {
        val tasks = sendTasks.values.toList()
        sendTasks.clear()
        tasks.forEach { it.running?.cancel(null) }
    }

    /**
     * Removes the entry whatever its state. The running task's cancel then finds no entry, so only
     * the notification here is posted.
     */
    fun cancelSend(target: SendTarget) {
        val task = sendTasks.remove(target) ?: return
        task.running?.cancel(null)
        notificationCenter.postNotificationName(NotificationCenter.socialSendStateChanged, target)
    }

    /**
     * Only entries carrying retryData, the RETRY state, restart. No new media is passed; the
     * earlier randomId and built media come back through SendData.retry.
     */
    fun retrySend(target: SendTarget) {
        val data = sendTasks[target]?.retryData ?: return
        send(target, data, emptyList())
    }

    fun send(
        target: SendTarget,
        message: String,
        entities: List<TLRPC.MessageEntity>,
        prepareMedia: List<SendMessagesHelper.SendingMediaInfo>,
    ) {
        // A send already running for this target wins; the newly prepared media are closed because
        // they will not be used.
        if (sendTasks[target]?.running != null) {
            prepareMedia.forEach { it.close() }
            return
        }

        // Default Retry has no randomId and no media, so a fresh random id is drawn for this send.
        val data = SendData(message, entities)
        send(target, data, prepareMedia)
    }

    private fun send(
        target: SendTarget,
        data: SendData,
        mediaList: List<SendMessagesHelper.SendingMediaInfo>,
    ) {
        val task = SendTask(target, data)
        // The new Running entry is stored before the old task is cancelled, so the old task's
        // removeRunning sees a different task and leaves the new entry in place.
        val oldTask = sendTasks.put(target, Task.Running(task))
        oldTask?.running?.cancel(null)

        // Posted before start, which can already end the task with an error, so observers see
        // RUNNING before any later state.
        notificationCenter.postNotificationName(NotificationCenter.socialSendStateChanged, target)

        task.start(mediaList)
    }

    private data class SendData(
        val message: String,
        val entities: List<TLRPC.MessageEntity>,
        val retry: Retry = Retry(null, emptyList()),
    ) {
        /**
         * randomId lets a retried request carry the same random_id as the failed one; mediaList
         * holds the InputMedia already built, including uploaded files kept in their input.
         */
        data class Retry(
            val randomId: Long?,
            val mediaList: List<InputMedia>,
        )
    }

    /**
     * One send attempt. It receives prepared media through the Request.Callback methods onSend and
     * onFinishGroup, and it runs execute in its own job.
     */
    private inner class SendTask(private val target: SendTarget, val data: SendData) :
        SendMessagesHelper.Request.Callback {
        /**
         * Set once collection ends. execute checks it so it does not wait for a signal that fired
         * before it started.
         */
        private var isCollected = false
        /**
         * Zero until the first grouped item arrives; afterwards only items of this group are
         * taken.
         */
        private var groupId = 0L
        private var randomId: Long? = null
        /**
         * Kept in onSend order. Items can later be replaced in place by ErrorRemove or by a
         * Reference's fallback.
         */
        private val mediaList = ArrayList<InputMedia>()
        private val job = GlobalMainScope.launch { execute() }

        // Suspends the send job until collecting finishes or a media request makes progress.
        private val nextStep = object {
            // Holds at most one waiter. A resume with nobody waiting is a no-op, so the signal is
            // lost; that is why isCollected is checked and prepareMedia rescans every item after
            // each wake.
            private var continuation: CancellableContinuation<Unit>? = null

            // Cancelling the job, or the timeout in execute, throws out of this wait.
            suspend fun await() {
                suspendCancellableCoroutine<Unit> { continuation = it }
            }

            fun resume() {
                val continuation = continuation ?: return
                // Cleared before resuming, so a second resume cannot resume the same continuation
                // twice.
                this.continuation = null
                continuation.resume(Unit)
            }
        }

        /**
         * Waits up to 10 seconds for collection, then prepares and sends. A timeout ends the task
         * as ERROR without retry data. A null answer ends it as RETRY. The ensureActive checks
         * make sure a task cancelled during a wait or a request records nothing and does not post
         * Success.
         */
        suspend fun execute() {
            if (!isCollected) {
                try {
                    withTimeout(10_000L) { nextStep.await() }
                } catch (e: TimeoutCancellationException) {
                    cancelWithError(false)
                    return
                }

                currentCoroutineContext().ensureActive()
            }

            FileLog.d("send target=$target, message=[${data.message.length}], media=[${mediaList.size}]")

            val updates = prepareAndSend()
            currentCoroutineContext().ensureActive()

            if (updates != null) {
                recordSentFiles(updates)
                Utilities.stageQueue.postRunnable { messagesController.processUpdates(updates, false) }
                // Cancels its own job from inside; execute returns right after, so nothing further
                // runs.
                cancel(Task.Success)
            } else {
                cancelWithError(true)
            }
        }

        /**
         * Each uploaded photo and document is recorded as the answer gives it (one message per
         * media, in the order sent), so the same file goes by reference when it is sent again.
         */
        private fun recordSentFiles(updates: TLRPC.Updates) {
            // Only new messages with media count. zip pairs items by position and stops at the
            // shorter list: with 3 media and 2 such messages, the third item is not recorded.
            val messages = updates.updates.mapNotNull { (it as? TLRPC.TL_updateNewMessage)?.message?.takeIf { m -> m.media != null } }
            mediaList.zip(messages) { item, message ->
                val params = (item as? InputMedia.Upload)?.params ?: return@zip
                val originalPath = params.params?.get("originalPath") ?: return@zip
                val photo = message.media?.photo
                if (photo != null) {
                    // The uploaded size takes the name of the server's, from where it can be uploaded again.
                    val local = params.photo?.sizes?.findLast(InputMedia.photoSizePredicate) ?: return@zip
                    val sent = photo.sizes.findLast(InputMedia.photoSizePredicate) ?: return@zip
                    fileLoader.getPathToAttach(local).renameTo(fileLoader.getPathToAttach(sent))
                }
                // Recorded under the item's originalPath. The photo is used when present,
                // otherwise the document; with neither, nothing is recorded.
                sendMessagesHelper.putSentFile(originalPath, photo ?: message.media?.document ?: return@zip, "sent_${message.id}")
            }
        }

        private suspend fun prepareAndSend(): TLRPC.Updates? {
            // Drawn once and kept, so every resend in the loop below, and any retry data, reuses
            // the same id.
            val randomId = this.randomId ?: sendMessagesHelper.nextRandomId.also { this.randomId = it }
            val tlObject: TLObject
            val tlMediaList: ArrayList<TLRPC.InputMedia>

            when (target) {
                is SendTarget.Post -> {
                    val method = TLRPC.TL_social_sendPost()
                    method.random_id = randomId
                    method.message = data.message
                    method.entities.addAll(data.entities)
                    tlObject = method
                    tlMediaList = method.media
                }

                is SendTarget.Comment -> {
                    val method = TLRPC.TL_social_sendComment()
                    method.random_id = randomId
                    method.original_post_author_id = target.userId
                    method.original_post_id = target.postId
                    method.message = data.message
                    method.entities.addAll(data.entities)
                    tlObject = method
                    tlMediaList = method.media
                }
            }

            // Rebuilt from mediaList on every pass, because updateReferences can swap Reference
            // items for their upload fallbacks.
            tlMediaList.clear()
            tlMediaList.addAll(prepareMedia())

            while (true) {
                val response = connectionsManager.sendRequest(tlObject, 68)
                currentCoroutineContext().ensureActive()

                val error = response.second
                // Any other error, or a file reference error that updateReferences cannot help,
                // ends the loop. A failed request returns null, which execute treats as a
                // retryable error.
                if (error == null || !updateReferences(mediaList, error)) {
                    return response.first as TLRPC.Updates?
                }

                tlMediaList.clear()
                tlMediaList.addAll(prepareMedia())
            }
        }

        /**
         * Scans every item and collects the ready inputs in mediaList order. An item returning
         * null is still uploading, so the scan waits for onEvent to signal progress and then
         * starts over. Failures do not stop the scan, and the method waits until no item is
         * running before giving up. Example: a ready photo and a converting video give one input
         * and a wait; after the video's upload succeeds, the next pass yields both.
         */
        private suspend fun prepareMedia(): ArrayList<TLRPC.InputMedia> {
            val resultList = ArrayList<TLRPC.InputMedia>()
            var error = false

            while (true) {
                var wait = false
                error = false
                resultList.clear()

                val iterator = mediaList.listIterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    if (item is InputMedia.ErrorRemove) {
                        error = true
                        continue
                    }

                    try {
                        // For Upload items this call also starts their requests the first time;
                        // StateWrapper keeps later calls from starting them again.
                        val inputMedia = item.obtainInput()
                        if (inputMedia != null) {
                            resultList.add(inputMedia)
                        } else {
                            wait = true
                        }
                    } catch (e: RequestException) {
                        FileLog.e(e)
                        item.cancel()
                        iterator.set(InputMedia.ErrorRemove(e))
                        error = true
                    }
                }

                if (wait) {
                    nextStep.await()
                    currentCoroutineContext().ensureActive()
                } else {
                    break
                }
            }

            // cancelWithError cancels the job, so ensureActive ends the coroutine here; the throw
            // only keeps the function from returning a list.
            if (error) {
                cancelWithError(true)
                currentCoroutineContext().ensureActive()
                throw IllegalStateException()
            }

            return resultList
        }

        override fun onSend(params: SendMessagesHelper.SendMessageParams) {
            // Items arriving after collection, or after the job ended, are ignored.
            if (isCollected || !job.isActive) {
                return
            }

            val paramsMap = params.params ?: emptyMap()
            val groupId = paramsMap["groupId"]?.toLongOrNull() ?: 0L
            val isLast = paramsMap["final"] != null
            // The first item fixes the group, and items from any other group are dropped. Example:
            // an album with groupId 42 sets 42, and its item carrying "final" ends collection.
            if (this.groupId != 0L) {
                if (this.groupId != groupId) {
                    return
                }
            } else {
                this.groupId = groupId
            }

            // Items that toInputMedia cannot use, such as a photo with no usable size, are dropped
            // silently.
            toInputMedia(params)?.also { mediaList.add(it) }

            // An ungrouped item ends collection at once, so only one ungrouped item is ever
            // collected.
            if (isLast || groupId == 0L) {
                finishCollect()
            }
        }

        /**
         * Ends the group when no item carried the "final" marker.
         */
        override fun onFinishGroup(groupId: Long) {
            if (!isCollected && job.isActive && this.groupId == groupId) {
                finishCollect()
            }
        }

        private fun finishCollect() {
            isCollected = true

            // Nothing to send, no text and no media, fails without retry data.
            if (data.message.isNotEmpty() || mediaList.isNotEmpty()) {
                nextStep.resume()
            } else {
                cancelWithError(false)
            }
        }

        /**
         * Passes the event to each live item. A change in an item's input, or an item failure,
         * wakes prepareMedia to rescan. A failed item is cancelled and replaced in place, so later
         * scans still see it as an error.
         */
        fun onEvent(event: Event) {
            var shouldResume = false
            var hasError = false
            val iterator = mediaList.listIterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item is InputMedia.ErrorRemove) {
                    continue
                }

                try {
                    item.onEvent(event)?.also { shouldResume = true }
                } catch (e: RequestException) {
                    FileLog.e(e)
                    item.cancel()
                    iterator.set(InputMedia.ErrorRemove(e))
                    hasError = true
                }
            }

            if (shouldResume || hasError) {
                nextStep.resume()
            }
        }

        /**
         * Restores the retry state first. New media are prepared by SendMessagesHelper with this
         * task as its callback. The retry path passes no media, so collection finishes at once.
         */
        fun start(prepareMedia: List<SendMessagesHelper.SendingMediaInfo>) {
            randomId = data.retry.randomId
            mediaList.addAll(data.retry.mediaList)

            if (prepareMedia.isNotEmpty()) {
                SendMessagesHelper.Request
                    .media
                    .callback(userConfig.clientUserId, this)
                    .sendMedia(accountInstance, prepareMedia, true)
            } else {
                finishCollect()
            }
        }

        private fun cancelWithError(showRetry: Boolean) {
            val retryData = when {
                showRetry -> {
                    mediaList.removeAll { it is InputMedia.ErrorRemove }
                    // Failed items are dropped. Retry holds this task's own list object; the
                    // retrying task copies its items into a new list in start.
                    data.copy(retry = SendData.Retry(randomId, mediaList))
                }

                else -> null
            }

            cancel(Task.Error(retryData))
        }

        /**
         * Stops the job and all media requests first. Then, only if the map still holds this task
         * as Running, it stores newTask, or leaves the slot empty for null, and notifies. Example:
         * cancelSend already removed the entry, so running.cancel(null) posts nothing more.
         */
        fun cancel(newTask: Task<SendTask, SendData>?) {
            job.cancel()
            mediaList.forEach { it.cancel() }
            if (!sendTasks.removeRunning(target, this)) {
                return
            }
            if (newTask != null) {
                sendTasks[target] = newTask
            }

            notificationCenter.postNotificationName(NotificationCenter.socialSendStateChanged, target)
        }
    }

    /**
     * One attachment. obtainInput gives the TL media to send, or null while its upload is still
     * running; InputChanged is what onEvent returns on progress.
     */
    private interface InputMedia : Request<InputMedia.InputChanged> {
        fun obtainInput(): TLRPC.InputMedia?

        object InputChanged

        /**
         * Stands in place of a failed item; prepareMedia and onEvent skip it, and obtainInput
         * rethrows the original failure.
         */
        class ErrorRemove(val exception: RequestException) : InputMedia {
            override fun obtainInput(): Nothing = throw exception
        }

        /**
         * Sends a file by id, access_hash and file_reference instead of uploading it. fallback is
         * the upload to use if the reference cannot be refreshed. isUpdated marks that one refresh
         * was already tried.
         */
        sealed class Reference : InputMedia {
            abstract val parent: Any
            abstract val reference: ByteArray
            abstract val fallback: InputMedia
            abstract val input: TLRPC.InputMedia
            var isUpdated = false

            /**
             * Needs no upload, so it is ready at once and never makes prepareMedia wait.
             */
            override fun obtainInput(): TLRPC.InputMedia? {
                return input
            }
        }

        class Photo(photo: TLRPC.TL_photo, override val fallback: InputMedia, override val parent: Any) : Reference() {
            /**
             * Read live from input, so updateReferences sees whatever the refresh wrote into
             * input.
             */
            override val reference: ByteArray
                get() = input.id.file_reference
            override val input: TLRPC.TL_inputMediaPhoto
            init {
                val input = TLRPC.TL_inputMediaPhoto()

                val id = TLRPC.TL_inputPhoto()
                input.id = id
                id.id = photo.id
                id.access_hash = photo.access_hash
                // A missing reference becomes an empty array.
                id.file_reference = photo.file_reference ?: ByteArray(0)

                this.input = input
            }
        }

        class Document(document: TLRPC.TL_document, override val fallback: InputMedia, override val parent: Any) :
            Reference() {
            override val reference: ByteArray
                get() = input.id.file_reference
            override val input: TLRPC.TL_inputMediaDocument
            init {
                val input = TLRPC.TL_inputMediaDocument()

                val id = TLRPC.TL_inputDocument()
                input.id = id
                id.id = document.id
                id.access_hash = document.access_hash
                id.file_reference = document.file_reference ?: ByteArray(0)

                this.input = input
            }
        }

        class Upload(
            private val input: TLRPC.InputMedia,
            fileRequest: Request<TLRPC.InputFile>,
            thumbRequest: Request<TLRPC.InputFile>?,
            /** The prepared item, recorded once it is sent. */
            val params: SendMessagesHelper.SendMessageParams,
        ) : InputMedia {
            /**
             * A null thumbRequest still gets a wrapper; its execute returns false and its onEvent
             * returns null.
             */
            private val fileRequest = Request.StateWrapper<TLRPC.InputFile>(fileRequest)
            private val thumbRequest = Request.StateWrapper<TLRPC.InputFile>(thumbRequest)

            /**
             * Null while either request runs. Once both results have arrived, the wrappers drop
             * their requests and execute returns false.
             */
            override fun obtainInput(): TLRPC.InputMedia? {
                if (execute()) {
                    return null
                }

                return input
            }

            override fun execute(): Boolean {
                val isMediaRunning = fileRequest.execute()

                // A thumbnail failure is logged and cleared and counts as not running, so the
                // media goes without a thumbnail. A failure of the main file propagates.
                val isThumbRunning = thumbRequest.runClearing(false) { it.execute() }

                return isMediaRunning || isThumbRunning
            }

            /**
             * A file result fills input.file. A thumbnail result fills input.thumb and also sets
             * the value 4 in input.flags.
             */
            override fun onEvent(event: Event): InputChanged? {
                val inputFile = fileRequest.onEvent(event)
                inputFile?.also { input.file = it }
                val mediaUpdated = inputFile != null

                val thumbFile = thumbRequest.runClearing(null) { it.onEvent(event) }
                thumbFile?.also {
                    input.thumb = it
                    input.flags = input.flags or 4
                }
                val thumbUpdated = thumbFile != null

                return InputChanged.takeIf { mediaUpdated || thumbUpdated }
            }

            override fun cancel() {
                fileRequest.cancel()
                thumbRequest.cancel()
            }
        }

        companion object {
            /**
             * A size with a location that is neither stripped nor empty. toInputMedia takes the
             * last match for photos and the first for document thumbnails.
             */
            val photoSizePredicate = { it: TLRPC.PhotoSize ->
                it.location != null && it !is TLRPC.TL_photoStrippedSize && it !is TLRPC.TL_photoSizeEmpty
            }
        }
    }

    /**
     * One asynchronous step. execute starts it and reports whether it is now running; onEvent
     * returns the result once done and may throw RequestException. The defaults do nothing and
     * report nothing to run.
     */
    private interface Request<Result : Any> : Event.Handler<Result> {
        fun cancel() {}
        fun execute(): Boolean = false

        /**
         * Starts the wrapped request at most once. A result drops the request, so later execute
         * calls return false; cancel is forwarded only while running.
         */
        class StateWrapper<Result : Any>(var request: Request<Result>?) : Request<Result> {
            private var isRunning = false

            /**
             * Turns a RequestException into default after clearing the wrapper. Example: a
             * thumbnail upload error makes onEvent return null and execute return false.
             */
            inline fun <R> runClearing(
                default: R,
                block: (StateWrapper<Result>) -> R,
            ): R = try {
                block(this)
            } catch (e: RequestException) {
                FileLog.e(e)
                cancel()
                request = null
                default
            }

            override fun cancel() {
                if (isRunning) {
                    isRunning = false
                    request?.cancel()
                }
            }

            override fun execute(): Boolean {
                if (isRunning) {
                    return true
                }

                val request = request ?: return false
                isRunning = request.execute()
                return isRunning
            }

            override fun onEvent(event: Event): Result? {
                if (!isRunning) {
                    return null
                }

                // Cleared before delegating, so a request that throws leaves the wrapper not
                // running.
                isRunning = false

                val request = request ?: return null
                val result = request.onEvent(event)
                if (result != null) {
                    this.request = null
                    return result
                }

                isRunning = true
                return null
            }
        }
    }

    private inner class UploadFileRequest(
        private val location: String,
        private val isSmall: Boolean,
        private val type: Int,
    ) : Request<TLRPC.InputFile> {
        /**
         * Uploads the file behind a photo size as a small photo.
         */
        constructor(fileLoader: FileLoader, photoSize: TLRPC.PhotoSize) : this(
            fileLoader.getPathToAttach(photoSize).path,
            true,
            ConnectionsManager.FileTypePhoto,
        )

        override fun cancel() {
            fileLoader.cancelFileUpload(location, false)
        }

        /**
         * Always reports running; the result only comes from a matching upload event.
         */
        override fun execute(): Boolean {
            fileLoader.uploadFile(location, false, isSmall, type)
            return true
        }

        /**
         * Only upload events for this exact path matter; prepare events are ignored.
         */
        override fun onEvent(event: Event): TLRPC.InputFile? {
            when (event) {
                is Event.Upload -> {
                    when (event) {
                        is Event.Upload.Success -> {
                            if (event.matches(location)) {
                                return event.file
                            }
                        }

                        is Event.Upload.Error -> {
                            if (event.matches(location)) {
                                throw RequestException("Failed to upload media")
                            }
                        }
                    }
                }

                is Event.Prepare -> Unit
            }

            return null
        }
    }

    /**
     * Converts a video through MediaController while uploading its output. The MessageObject built
     * here identifies this conversion, since Prepare events match by identity. Prepare.Started
     * begins the upload, NewChunk feeds newly converted bytes to it, and Upload.Success returns
     * the file.
     */
    private inner class ConvertVideoRequest(account: Int, location: String, videoEditedInfo: VideoEditedInfo) :
        Request<TLRPC.InputFile> {
        private val message = MessageObject(
            account,
            TLRPC.TL_message().also {
                it.id = 2
                it.attachPath = location
            },
            null as MessageObject?,
            false,
            false,
        ).also {
            it.videoEditedInfo = videoEditedInfo
        }
        private var isConverting = false
        private var isUploading = false
        /**
         * Replaced by the converter's output path from Started and NewChunk events.
         */
        private var location = location

        /**
         * Stops only the parts still running.
         */
        override fun cancel() {
            if (isConverting) {
                isConverting = false
                MediaController.getInstance().cancelVideoConvert(message)
            }

            if (isUploading) {
                isUploading = false
                fileLoader.cancelFileUpload(location, false)
            }
        }

        override fun execute(): Boolean {
            if (!MediaController.getInstance().scheduleVideoConvert(message, false, true)) {
                throw RequestException("Failed to prepare media")
            }

            isConverting = true
            return true
        }

        override fun onEvent(event: Event): TLRPC.InputFile? {
            when (event) {
                is Event.Upload.Success -> {
                    if (isUploading && event.matches(location)) {
                        isUploading = false
                        return event.file
                    }
                }

                is Event.Upload.Error -> {
                    if (isUploading && event.matches(location)) {
                        isUploading = false
                        cancel()
                        throw RequestException("Failed to upload media")
                    }
                }

                is Event.Prepare.Started -> {
                    if (!isUploading && event.matches(message)) {
                        location = event.location
                        // Kept positive: an estimated size of 0 becomes 1.
                        val size = max(1L, message.videoEditedInfo.estimatedSize)
                        fileLoader.uploadFile(location, false, false, size, ConnectionsManager.FileTypeVideo, true)
                        isUploading = true
                    }
                }

                is Event.Prepare.Error -> {
                    if (event.matches(message)) {
                        isConverting = false
                        cancel()
                        throw RequestException("Failed to prepare media")
                    }
                }

                is Event.Prepare.NewChunk -> {
                    if (isUploading && event.matches(message)) {
                        location = event.location
                        // A totalSize of 0 marks conversion as still going; a non-zero total marks
                        // it finished, so cancel no longer stops the converter.
                        isConverting = event.totalSize == 0L
                        fileLoader.checkUploadNewDataAvailable(
                            location,
                            false,
                            max(1L, event.availableSize),
                            event.totalSize,
                            event.progress,
                        )
                    }
                }
            }

            return null
        }
    }

    /**
     * Returns a photo upload of the last usable size, without a thumbnail. Or returns a document
     * upload, with its first usable thumbnail, through a conversion when the edit info needs one.
     * Either is wrapped as a Reference when a parent object exists and access_hash is non-zero.
     * Returns null for a photo without a usable size, an unconverted document without a path, or
     * neither kind.
     */
    private fun toInputMedia(params: SendMessagesHelper.SendMessageParams): InputMedia? {
        val paramsMap = params.params ?: emptyMap()
        val parentObject = params.parentObject ?: paramsMap["parentObject"]
        val photo = params.photo
        val document = params.document

        if (photo != null) {
            val photoSize = photo.sizes.findLast(InputMedia.photoSizePredicate) ?: return null
            val input = TLRPC.TL_inputMediaUploadedPhoto()
            val inputMedia = InputMedia.Upload(input, UploadFileRequest(fileLoader, photoSize), null, params)
            if (parentObject != null && photo.access_hash != 0L) {
                return InputMedia.Photo(photo, inputMedia, parentObject)
            }
            return inputMedia
        } else if (document != null) {
            val thumb = document.thumbs.firstOrNull(InputMedia.photoSizePredicate)
            val thumbRequest = thumb?.let { UploadFileRequest(fileLoader, it) }

            val input = TLRPC.TL_inputMediaUploadedDocument().also {
                it.mime_type = document.mime_type
                it.attributes = document.attributes
            }

            val videoEditedInfo = params.videoEditedInfo
            val fileRequest = if (videoEditedInfo != null && videoEditedInfo.needConvert()) {
                // Without a path, the converted file goes to the cache directory under the
                // document id.
                val location = params.path ?: "${FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE).path}/${document.id}.mp4"
                ConvertVideoRequest(currentAccount, location, videoEditedInfo)
            } else {
                val location = params.path ?: return null
                val type = when {
                    MessageObject.isVideoDocument(document) || videoEditedInfo != null -> ConnectionsManager.FileTypeVideo
                    else -> ConnectionsManager.FileTypeFile
                }
                UploadFileRequest(location, false, type)
            }

            val inputMedia = InputMedia.Upload(input, fileRequest, thumbRequest, params)
            if (parentObject != null && document.access_hash != 0L) {
                return InputMedia.Document(document, inputMedia, parentObject)
            }
            return inputMedia
        } else {
            return null
        }
    }

    /**
     * Returns whether a resend is worth trying. Example with references A and B: on the first file
     * reference error both are refreshed; A changes and B does not, so B falls back to upload and
     * true is returned. On the next such error A has already been refreshed, so it falls back as
     * well. Once no Reference is left, false ends the send.
     */
    private suspend fun updateReferences(mediaList: MutableList<InputMedia>, error: TLRPC.TL_error): Boolean {
        if (!FileRefController.isFileRefError(error.text)) {
            return false
        }

        var hasUpdatedMedia = false
        // Indexed like mediaList, so the loop after the refresh can find each snapshot's item.
        val savedRefs = arrayOfNulls<Pair<InputMedia.Reference, ByteArray>>(mediaList.size)

        for (i in mediaList.indices) {
            val item = mediaList[i]
            if (item !is InputMedia.Reference) {
                continue
            }

            if (item.isUpdated) {
                mediaList[i] = item.fallback
                hasUpdatedMedia = true
            } else {
                // Cloned so the later comparison is not made against the same array object.
                savedRefs[i] = item to item.reference.clone()
            }
        }

        if (savedRefs.all { it == null }) {
            return hasUpdatedMedia
        }

        // All pending references are refreshed in one request; the job waits for the callback, and
        // cancelling it ends the wait.
        suspendCancellableCoroutine<Unit> { continuation ->
            val mediaRefList = savedRefs.mapNotNull { it?.first }
            val parentList = mediaRefList.map { it.parent }
            val inputMediaList = mediaRefList.map { item -> TLRPC.TL_inputSingleMedia().also { it.media = item.input } }

            val callback = Runnable { continuation.resume(Unit) }
            FileRefController.MultiMedia(callback, parentList, inputMediaList).requestReference(fileRefController)
        }

        for (i in mediaList.indices) {
            val (_, reference) = savedRefs[i] ?: continue
            val item = mediaList[i] as InputMedia.Reference
            item.isUpdated = true
            if (item.reference.contentEquals(reference)) {
                // An unchanged reference after a refresh falls back to uploading.
                mediaList[i] = item.fallback
            }
        }

        return true
    }

    /**
     * Upload events match by file path; Prepare events match by MessageObject identity.
     */
    private sealed interface Event {
        sealed interface Upload : Event {
            val location: String

            class Success(override val location: String, val file: TLRPC.InputFile) : Upload

            class Error(override val location: String) : Upload

            fun matches(location: String): Boolean {
                return location == this.location
            }
        }

        sealed interface Prepare : Event {
            val message: MessageObject

            class Started(override val message: MessageObject, val location: String) : Prepare
            class Error(override val message: MessageObject) : Prepare
            class NewChunk(
                override val message: MessageObject,
                val location: String,
                val availableSize: Long,
                val totalSize: Long,
                val progress: Float,
            ) : Prepare

            fun matches(message: MessageObject): Boolean {
                return message === this.message
            }
        }

        interface Handler<Result> {
            /**
             * By default every event is ignored.
             */
            fun onEvent(event: Event): Result? = null
        }
    }

    /**
     * Failure of a single media request; it is caught per item so that the other items are not
     * stopped.
     */
    private class RequestException(message: String) : Exception(message)
}
