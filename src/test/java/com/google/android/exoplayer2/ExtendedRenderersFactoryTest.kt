/*
 * Builds the renderers of ExtendedRenderersFactory under Robolectric and takes its single video
 * renderer. It then calls the renderer's private setOutputSurfaceV23 by reflection, with a
 * MediaCodecAdapter proxy whose setOutputSurface throws. The test expects that failure to come out
 * as a SurfaceNotValidException whose cause is the exact exception the codec threw.
 */
package com.google.android.exoplayer2

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter
import com.google.android.exoplayer2.mediacodec.MediaCodecCompat.getMediaFormat
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.video.SurfaceNotValidException
import com.google.android.exoplayer2.video.VideoRendererEventListener
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtendedRenderersFactoryTest {
    @Test
    fun oneVideoRendererThatReportsFailedSurfaceSwitches() {
        val renderers = ExtendedRenderersFactory(RuntimeEnvironment.getApplication()).createRenderers(
            Handler(Looper.getMainLooper()), object : VideoRendererEventListener {}, object : com.google.android.exoplayer2.audio.AudioRendererEventListener {}, { }, { },
        )
        // single() fails the test if the factory makes no video renderer or more than one.
        val video = renderers.filter { it.trackType == C.TRACK_TYPE_VIDEO }.single() as MediaCodecRenderer
        // A freshly built renderer has not been configured, so it holds no media format yet.
        assertNull(video.getMediaFormat())

        val failure = IllegalStateException("released")
        // Every other adapter method returns null, so only the surface switch fails.
        val codec = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaCodecAdapter::class.java)) { _, method, _ ->
            if (method.name == "setOutputSurface") throw failure else null
        } as MediaCodecAdapter
        val switch = video.javaClass.getDeclaredMethod("setOutputSurfaceV23", MediaCodecAdapter::class.java, Surface::class.java).apply { isAccessible = true }
        // Method.invoke wraps whatever the target throws in InvocationTargetException, so its
        // cause is what setOutputSurfaceV23 itself threw. The SurfaceTexture(0)-backed Surface is
        // only a target to switch to.
        val thrown = (runCatching { switch.invoke(video, codec, Surface(SurfaceTexture(0))) }.exceptionOrNull() as InvocationTargetException).cause
        assertTrue(thrown is SurfaceNotValidException)
        // assertSame checks identity, proving the codec's own exception is kept as the cause and
        // not replaced by a copy.
        assertSame(failure, thrown!!.cause)
    }
}
