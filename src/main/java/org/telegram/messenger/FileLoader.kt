package org.telegram.messenger

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.SecureRandom
import kotlin.math.min
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC

/**
 * The account's files: where they are kept, and their upload to the server in parts. All upload
 * state lives on one queue; the results are posted as fileUploaded (location, InputFile) or
 * fileUploadFailed (location).
 */
class FileLoader(account: Int) : BaseController(account) {

    companion object : ControllerCompanion<FileLoader>(::FileLoader) {
        const val MEDIA_DIR_CACHE = 4

        /** Files up to this size go up as small files, larger ones as big files. */
        private const val BIG_FILE_SIZE = 10L * 1024 * 1024

        private val random = SecureRandom()
        private val fileLoaderQueue = Utilities.DispatchQueue("fileLoaderQueue")

        /** The app keeps its media in its cache directory only, so every type maps there. */
        fun getDirectory(type: Int): File = ApplicationLoader.applicationContext.cacheDir
    }

    /** Running uploads by location; touched on fileLoaderQueue only. */
    private val uploadOperations = HashMap<String, UploadOperation>()

    /** A photo size's file in the cache directory, named by its location; no location, no file. */
    fun getPathToAttach(photoSize: TLRPC.PhotoSize): File {
        val location = photoSize.location ?: return File("")
        return File(getDirectory(MEDIA_DIR_CACHE), "${location.volume_id}_${location.local_id}.jpg")
    }

    fun uploadFile(location: String, encrypted: Boolean, small: Boolean, type: Int) {
        uploadFile(location, encrypted, small, 0L, type, false)
    }

    /**
     * Uploads the file at location. With an estimatedSize the file is still being written, and
     * its parts go up as checkUploadNewDataAvailable reports them. A location already uploading
     * is left to its upload. encrypted, small and type are taken as the callers give them: this
     * app has no encrypted chats and uploads every file the same way.
     */
    fun uploadFile(location: String, encrypted: Boolean, small: Boolean, estimatedSize: Long, type: Int, forceSmallFile: Boolean) {
        fileLoaderQueue.postRunnable {
            if (!uploadOperations.containsKey(location)) {
                val operation = UploadOperation(location, estimatedSize, forceSmallFile)
                uploadOperations[location] = operation
                operation.start()
            }
        }
    }

    /** finalSize is 0 while the file still grows, then its size. */
    fun checkUploadNewDataAvailable(location: String, encrypted: Boolean, newAvailableSize: Long, finalSize: Long, progress: Float?) {
        fileLoaderQueue.postRunnable { uploadOperations[location]?.checkNewDataAvailable(newAvailableSize, finalSize) }
    }

    /** Stops the upload without posting a result. */
    fun cancelFileUpload(location: String, encrypted: Boolean) {
        fileLoaderQueue.postRunnable { uploadOperations.remove(location)?.cancel() }
    }

    private inner class UploadOperation(private val location: String, private val estimatedSize: Long, forceSmallFile: Boolean) {
        private val fileId = random.nextLong()
        private val file = File(location)
        private var stream: RandomAccessFile? = null

        /** Bytes that may be read, and the file's size once known (0 while it grows). */
        private var availableSize = 0L
        private var totalSize = 0L
        private val isBigFile: Boolean
        private val partSize: Int
        private var uploadedSize = 0L
        private var partsCount = 0
        private var requestToken = 0
        private var isRequesting = false
        private var isCancelled = false

        init {
            if (estimatedSize == 0L) {
                totalSize = file.length()
                availableSize = totalSize
            }
            val size = if (estimatedSize != 0L) estimatedSize else totalSize
            isBigFile = !forceSmallFile && size > BIG_FILE_SIZE
            // At least 128 KB, doubled up to 512 KB while the file would take over 3000 parts.
            var partSize = 128 * 1024
            while (partSize < 512 * 1024 && size > partSize * 3000L) {
                partSize *= 2
            }
            this.partSize = partSize
        }

        fun start() {
            stream = try {
                RandomAccessFile(file, "r")
            } catch (e: IOException) {
                FileLog.e(e)
                null
            }
            // A file that can't be opened, or an empty one, can't be uploaded.
            if (stream == null || estimatedSize == 0L && totalSize == 0L) {
                fail()
                return
            }
            next()
        }

        fun checkNewDataAvailable(newAvailableSize: Long, finalSize: Long) {
            availableSize = newAvailableSize
            if (finalSize != 0L) {
                totalSize = finalSize
                availableSize = finalSize
            }
            next()
        }

        /** Sends the next part, one at a time. */
        private fun next() {
            if (isRequesting || isCancelled) {
                return
            }
            if (totalSize != 0L && uploadedSize >= totalSize) {
                finish()
                return
            }
            // While the file grows only whole parts go up; the short last part waits for the
            // final size.
            val readable = availableSize - uploadedSize
            if (readable <= 0L || totalSize == 0L && readable < partSize) {
                return
            }
            val bytes = ByteArray(min(partSize.toLong(), readable).toInt())
            try {
                val stream = stream ?: return
                stream.seek(uploadedSize)
                stream.readFully(bytes)
            } catch (e: IOException) {
                FileLog.e(e)
                fail()
                return
            }

            val request: TLObject = if (isBigFile) {
                TLRPC.TL_upload_saveBigFilePart().also {
                    it.file_id = fileId
                    it.file_part = partsCount
                    // Unknown (-1) until the file's size is.
                    it.file_total_parts = if (totalSize != 0L) ((totalSize + partSize - 1) / partSize).toInt() else -1
                    it.bytes = bytes
                }
            } else {
                TLRPC.TL_upload_saveFilePart().also {
                    it.file_id = fileId
                    it.file_part = partsCount
                    it.bytes = bytes
                }
            }
            isRequesting = true
            requestToken = connectionsManager.sendRequest(request, { response, _ ->
                fileLoaderQueue.postRunnable { onPartSent(bytes.size, response is TLRPC.TL_boolTrue) }
            }, 0)
        }

        private fun onPartSent(size: Int, isSaved: Boolean) {
            if (isCancelled) {
                return
            }
            isRequesting = false
            if (!isSaved) {
                fail()
                return
            }
            uploadedSize += size
            partsCount++
            next()
        }

        private fun finish() {
            close()
            uploadOperations.remove(location, this)
            val result = if (isBigFile) TLRPC.TL_inputFileBig() else TLRPC.TL_inputFile()
            result.id = fileId
            result.parts = partsCount
            notificationCenter.postNotificationName(NotificationCenter.fileUploaded, location, result)
        }

        private fun fail() {
            close()
            uploadOperations.remove(location, this)
            notificationCenter.postNotificationName(NotificationCenter.fileUploadFailed, location)
        }

        fun cancel() {
            isCancelled = true
            if (isRequesting) {
                connectionsManager.cancelRequest(requestToken, true)
            }
            close()
        }

        private fun close() {
            try {
                stream?.close()
            } catch (e: IOException) {
                FileLog.e(e)
            }
            stream = null
        }
    }
}
