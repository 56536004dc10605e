// Stands in for the device's video encoder (MediaCodec re-encoding a video to the size a
// VideoEditedInfo asks for). It writes the output in chunks as an encoder does, here the source's
// own bytes, and reports each chunk to its listener.
package org.telegram.messenger.video

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.telegram.messenger.VideoEditedInfo

class MediaCodecVideoConvertor {

    interface ConvertorListener {
        /** availableSize bytes of output are written and flushed; progress is 0..1. */
        fun didWriteData(availableSize: Long, progress: Float)

        fun checkConversionCanceled(): Boolean
    }

    /**
     * Writes the conversion of info.originalPath to output. Returns true on error; a cancelled
     * conversion stops early without error.
     */
    fun convertVideo(info: VideoEditedInfo, output: File, listener: ConvertorListener): Boolean {
        // Only originalPath is read from info; the target size and other edit settings are
        // ignored, so the output never changes resolution, unlike a MediaCodec re-encode.
        val source = File(info.originalPath ?: return true)
        try {
            val total = source.length()
            FileInputStream(source).use { input ->
                FileOutputStream(output).use { out ->
                    val buffer = ByteArray(CHUNK_SIZE)
                    var written = 0L
                    while (true) {
                        if (listener.checkConversionCanceled()) {
                            return false
                        }
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        out.write(buffer, 0, read)
                        out.flush()
                        written += read
                        listener.didWriteData(written, if (total > 0) written.toFloat() / total else 1f)
                    }
                }
            }
        } catch (e: IOException) {
            return true
        }
        return false
    }

    private companion object {
        const val CHUNK_SIZE = 64 * 1024
    }
}
