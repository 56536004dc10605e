/*
 * Checks IntroDrawable, which picks one of its images from a fractional position. It centres that
 * image in its bounds keeping the aspect ratio, passes on its colour filter and fades its alpha
 * near the halfway points.
 */
package org.telegram.ui.Components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.R

@RunWith(RobolectricTestRunner::class)
class IntroDrawableTest {
    @Test
    fun positionPicksAndFadesTheImageKeepingItsAspect() {
        val images = intArrayOf(R.drawable.floating_check, R.drawable.floating_pencil, R.drawable.floating_social)
        val intro = IntroDrawable(*images)
        val canvas = Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        val filter = PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        intro.setBounds(0, 0, 200, 100)
        intro.colorFilter = filter
        // The 200×100 bounds centre the image in a 100×100 square spanning x 50 to 150.
        assertEquals(Rect(50, 0, 150, 100), intro.drawable.bounds)

        intro.alpha = 200
        // The image is the nearest index and its alpha is 200 × (1 − 2 × distance): 1.4 gives
        // image 1 at 200 × 0.2 = 40, while 1.5 already rounds to image 2 at 0.
        for ((position, expected) in listOf(1.25f to (1 to 100), 1.4f to (1 to 40), 1.5f to (2 to 0), 2f to (2 to 200), 0.2f to (0 to 120))) {
            intro.setPosition(position)
            intro.draw(canvas)
            val image = intro.drawable
            assertEquals("$position", expected, images.indexOf(shadowOf(image).createdFromResId) to image.alpha)
            assertEquals(Rect(50, 0, 150, 100), image.bounds)
            assertSame(filter, image.colorFilter)
        }
    }
}
