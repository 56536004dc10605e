/*
 * Builds the video renderer list with a MediaCodecVideoRenderer subclass that wraps any failure
 * while switching the output surface in SurfaceNotValidException.
 */
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.view.Surface
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer
import com.google.android.exoplayer2.video.SurfaceNotValidException
import com.google.android.exoplayer2.video.VideoRendererEventListener

open class ExtendedRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        // super is never called, so this method adds exactly one renderer to out. That renderer
        // uses the factory's codec adapter factory together with the caller's selector, fallback
        // flag, handler and listener.
        out.add(
            object : MediaCodecVideoRenderer(
                context,
                codecAdapterFactory,
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
            ) {
                // Surface switch failures are reported as SurfaceNotValidException
                override fun setOutputSurfaceV23(codec: MediaCodecAdapter, surface: Surface) {
                    // Every Throwable, errors included, is printed and then rethrown inside
                    // SurfaceNotValidException with the original as its cause, so callers only
                    // ever see that one type.
                    try {
                        super.setOutputSurfaceV23(codec, surface)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        throw SurfaceNotValidException(t)
                    }
                }
            }
        )
    }
}
