package org.telegram.messenger

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import kotlin.math.ceil

object AndroidUtilities {
    private val handler = Handler(Looper.getMainLooper())
    private val typefaces = HashMap<String, Typeface>()

    /** A scratch rectangle for drawing on the main thread. */
    @JvmField
    val rectTmp = RectF()

    /** Set by the activity when it enters or leaves multi-window mode. */
    @JvmField
    var isInMultiwindow = false

    @JvmField
    var statusBarHeight = run {
        val resources = ApplicationLoader.applicationContext.resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** Density-independent pixels to pixels, rounded up; 0 stays 0. */
    fun dp(value: Float): Int {
        if (value == 0f) {
            return 0
        }
        return ceil(ApplicationLoader.applicationContext.resources.displayMetrics.density * value).toInt()
    }

    fun dp(value: Int): Int = dp(value.toFloat())

    fun runOnUIThread(runnable: Runnable) {
        runOnUIThread(runnable, 0)
    }

    fun runOnUIThread(runnable: Runnable, delay: Long) {
        if (delay == 0L) {
            handler.post(runnable)
        } else {
            handler.postDelayed(runnable, delay)
        }
    }

    fun cancelRunOnUIThread(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    fun lerp(a: Float, b: Float, f: Float): Float = a + f * (b - a)

    fun isTablet(): Boolean =
        ApplicationLoader.applicationContext.resources.configuration.smallestScreenWidthDp >= 600

    /** A typeface from the app's assets, loaded once. */
    fun getTypeface(assetPath: String): Typeface = synchronized(typefaces) {
        typefaces.getOrPut(assetPath) {
            try {
                Typeface.createFromAsset(ApplicationLoader.applicationContext.assets, assetPath)
            } catch (e: Exception) {
                FileLog.e(e)
                Typeface.DEFAULT
            }
        }
    }

    fun removeFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /** Text between "**" pairs becomes bold; the markers are dropped. */
    fun replaceTags(text: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        while (true) {
            val start = builder.indexOf("**")
            val end = if (start >= 0) builder.indexOf("**", start + 2) else -1
            if (end < 0) {
                break
            }
            builder.delete(end, end + 2)
            builder.delete(start, start + 2)
            builder.setSpan(StyleSpan(Typeface.BOLD), start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** Lets the window resize for the keyboard. */
    fun requestAdjustResize(activity: Activity?, classGuid: Int) {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /** The view as drawn now, at its size; null when it has no size. */
    fun snapshotView(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
