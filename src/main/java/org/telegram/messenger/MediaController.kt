package org.telegram.messenger

import java.io.File
import org.telegram.messenger.video.MediaCodecVideoConvertor

/**
 * Gallery entries and video conversion. Conversions run one at a time, in the order they were
 * scheduled; each reports its output through the notifications of its message's account.
 */
class MediaController private constructor() {

    /** A gallery photo or video, as picked in the attach sheet. */
    class PhotoEntry(
        val bucketId: Int,
        val imageId: Int,
        val dateTaken: Long,
        var path: String?,
        /** A photo's orientation in degrees, a video's duration in seconds. */
        val orientationOrDuration: Int,
        val isVideo: Boolean,
        val width: Int,
        val height: Int,
        val size: Long,
    ) {
        /** The edited image, sent in place of path. */
        var imagePath: String? = null
        var thumbPath: String? = null

        /** Seconds the media lives after it is opened, 0 for always. */
        var ttl = 0
        var editedInfo: VideoEditedInfo? = null

        /** The file is the app's own copy, so it may be deleted once sent. */
        var canDeleteAfter = false
        var hasSpoiler = false
    }

    private class VideoConvertMessage(val messageObject: MessageObject) {
        @Volatile
        var cancelled = false
    }

    private val videoConvertQueue = ArrayList<VideoConvertMessage>()

    /**
     * Queues the conversion of the message's video (videoEditedInfo.originalPath) to its
     * attachPath. isEmpty and withForeground are accepted as the callers pass them: every
     * conversion here is a full one and runs in the app's process. Returns false when there is
     * no source to convert.
     */
    fun scheduleVideoConvert(messageObject: MessageObject, isEmpty: Boolean, withForeground: Boolean): Boolean {
        if (messageObject.videoEditedInfo.originalPath == null) {
            return false
        }
        videoConvertQueue.add(VideoConvertMessage(messageObject))
        if (videoConvertQueue.size == 1) {
            startVideoConvertFromQueue()
        }
        return true
    }

    /** Matches the same message instance: a queued conversion is dropped, a running one stopped. */
    fun cancelVideoConvert(messageObject: MessageObject) {
        val index = videoConvertQueue.indexOfFirst { it.messageObject === messageObject }
        if (index < 0) {
            return
        }
        val item = videoConvertQueue[index]
        item.cancelled = true
        if (index == 0) {
            videoConvertQueue.removeAt(0)
            startVideoConvertFromQueue()
        } else {
            videoConvertQueue.removeAt(index)
        }
    }

    private fun startVideoConvertFromQueue() {
        val item = videoConvertQueue.firstOrNull() ?: return
        val messageObject = item.messageObject
        val info = messageObject.videoEditedInfo
        val output = File(messageObject.messageOwner.attachPath)
        Thread({
            var firstWrite = true
            val error = MediaCodecVideoConvertor().convertVideo(info, output, object : MediaCodecVideoConvertor.ConvertorListener {
                override fun didWriteData(availableSize: Long, progress: Float) {
                    didWriteData(item, output, firstWrite, false, availableSize, false, progress)
                    firstWrite = false
                }

                override fun checkConversionCanceled() = item.cancelled
            })
            // An encoder that wrote nothing has failed.
            didWriteData(item, output, firstWrite, true, output.length(), error || output.length() == 0L, 1f)
        }, "VideoConvert").start()
    }

    /**
     * Posts, on the main thread, that the output was started, grew or failed. The last chunk
     * carries the file's final size; earlier ones carry 0. A cancelled conversion posts nothing.
     */
    private fun didWriteData(
        item: VideoConvertMessage,
        file: File,
        firstWrite: Boolean,
        last: Boolean,
        availableSize: Long,
        error: Boolean,
        progress: Float,
    ) {
        AndroidUtilities.runOnUIThread {
            if (item.cancelled) {
                return@runOnUIThread
            }
            val messageObject = item.messageObject
            val notificationCenter = NotificationCenter.getInstance(messageObject.currentAccount)
            if (error) {
                notificationCenter.postNotificationName(NotificationCenter.filePreparingFailed, messageObject, file.toString())
            } else {
                if (firstWrite) {
                    notificationCenter.postNotificationName(NotificationCenter.filePreparingStarted, messageObject, file.toString())
                }
                val totalSize = if (last) file.length() else 0L
                notificationCenter.postNotificationName(
                    NotificationCenter.fileNewChunkAvailable,
                    messageObject,
                    file.toString(),
                    availableSize,
                    totalSize,
                    progress,
                )
            }
            if (last || error) {
                videoConvertQueue.remove(item)
                startVideoConvertFromQueue()
            }
        }
    }

    companion object {
        private val shared by lazy { MediaController() }

        fun getInstance(): MediaController = shared
    }
}
