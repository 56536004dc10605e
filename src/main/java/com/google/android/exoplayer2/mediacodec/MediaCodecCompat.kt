/*
 * Provides a static extension that returns a MediaCodecRenderer's codec output format, or null.
 */
package com.google.android.exoplayer2.mediacodec

import android.media.MediaFormat

object MediaCodecCompat {
    @JvmStatic
    fun MediaCodecRenderer.getMediaFormat(): MediaFormat? {
        return getCodecOutputMediaFormat()
    }
}
