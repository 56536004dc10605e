package org.telegram.messenger

/**
 * How a video is to be sent: its size as read from the file and the size it is converted to.
 * A video whose result differs from the original is converted before upload.
 */
class VideoEditedInfo {
    /** The file the conversion reads. */
    var originalPath: String? = null
    var originalWidth = 0
    var originalHeight = 0
    var resultWidth = 0
    var resultHeight = 0

    /** Degrees the picture is turned when shown. */
    var rotationValue = 0

    /** Bytes the result is expected to take. */
    var estimatedSize = 0L

    fun needConvert(): Boolean = resultWidth != originalWidth || resultHeight != originalHeight
}
