/*
 * Binds hub launcher entries into a RecyclerView holder whose cell always measures square. update
 * colours the background, chooses between a full-cell image and an aligned icon, lays out the name
 * and picks its colour, then hands the chosen URL to loadImage. loadImage downloads the picture in
 * a coroutine on GlobalMainScope. imageUrl and imageJob are the state that survives rebinding, so
 * a recycled holder keeps its picture for the same URL and cancels a stale download for a
 * different one. Flicker draws a matching placeholder with the same padding and sizes for the
 * list's loading state.
 */
package org.telegram.ui.MiniApps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.FileLog
import org.telegram.messenger.MiniApp
import org.telegram.messenger.MiniAppLoader
import org.telegram.messenger.utils.GlobalMainScope
import org.telegram.messenger.utils.Http

/**
 * Square launcher cell: the app's background colour, its picture (a full-cell image or an icon)
 * and its name, both placed by the app's name alignment.
 */
class LauncherHolder(parent: ViewGroup) : RecyclerView.ViewHolder(Cell(parent.context)) {

    /**
     * Pairs the app description, which supplies the shown name, with the hub item, which supplies
     * the colour, alignment and pictures.
     */
    class Launcher(val description: MiniApp.Description, val item: MiniAppLoader.Item.Launcher)

    /**
     * The first row holds LARGE cells, which prefer the app's image; later rows hold SMALL cells,
     * which prefer its icon. Cells are square.
     */
    enum class Size(val columns: Int, val iconSize: Float, val textSize: Float) {
        /**
         * columns divides the screen width to estimate the cell's pixel size when choosing an
         * image. iconSize and textSize are in dp.
         */
        SMALL(3, 40F, 13F),
        LARGE(2, 56F, 16F),
    }

    val lastOffsets = Rect()

    private val cell = itemView as Cell
    private val background = GradientDrawable()
    private val imageView = ImageView(parent.context)
    private val nameView = TextView(parent.context)
    /**
     * Last URL handed to loadImage, or null when the cell shows no picture. It is compared on each
     * bind to skip reloading.
     */
    private var imageUrl: String? = null
    /**
     * Download in flight for imageUrl. It is cancelled whenever the URL changes.
     */
    private var imageJob: Job? = null

    init {
        // The WRAP_CONTENT height is never used as given, because Cell.onMeasure forces the height
        // to equal the width.
        cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        background.cornerRadius = dp(CORNER_RADIUS).toFloat()
        cell.background = background
        // Clips the child views to the GradientDrawable's rounded outline, so a full-cell image
        // gets the same corners as the background.
        cell.clipToOutline = true
        cell.addView(imageView)
        nameView.maxLines = 2
        nameView.ellipsize = TextUtils.TruncateAt.END
        cell.addView(nameView)
    }

    fun update(launcher: Launcher, size: Size) {
        val item = launcher.item
        // Or-ing with Color.BLACK (0xFF000000) forces full alpha. For example, 0x00336699 becomes
        // 0xFF336699, so a colour given without alpha is drawn opaque.
        val backgroundColor = item.background or Color.BLACK
        background.setColor(backgroundColor)
        val horizontalGravity = when (item.align) {
            MiniAppLoader.Item.Align.LEFT -> Gravity.LEFT
            MiniAppLoader.Item.Align.CENTER -> Gravity.CENTER_HORIZONTAL
            MiniAppLoader.Item.Align.RIGHT -> Gravity.RIGHT
        }
        val padding = dp(PADDING)

        // A LARGE cell fills itself with the image when there is one, a SMALL cell shows the icon;
        // each falls back to the other picture.
        val fillImages = if (size == Size.LARGE) item.images else item.images?.takeIf { item.icons == null }
        val image = if (fillImages != null) {
            // Estimated from the screen width, not the measured cell. For example, 1080 px / 2
            // columns gives 540 px for a LARGE cell.
            val cellSize = cell.resources.displayMetrics.widthPixels / size.columns
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            fillImages.select(cellSize, cellSize)
        } else {
            val iconSize = dp(size.iconSize)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // The icon is pinned to the top, placed sideways by the name's alignment, and kept one
            // padding from the edges.
            imageView.layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP or horizontalGravity).apply {
                setMargins(padding, padding, padding, padding)
            }
            // With neither images nor icons, image is null, and loadImage(null) clears whatever an
            // earlier binding showed.
            item.icons?.select(iconSize, iconSize)
        }
        loadImage(image?.url)

        nameView.text = launcher.description.name
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.textSize)
        nameView.gravity = horizontalGravity
        nameView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(padding, padding, padding, padding)
        }
        // Over an image the name is white with a shadow; otherwise it contrasts with the background.
        if (fillImages != null || ColorUtils.calculateLuminance(backgroundColor) < 0.5) {
            nameView.setTextColor(Color.WHITE)
        } else {
            nameView.setTextColor(Color.BLACK)
        }
        // The shadow has a 2 dp radius, no offset and half-transparent black. Setting radius 0 in
        // the other case removes a shadow left on a recycled holder by an earlier image binding.
        nameView.setShadowLayer(if (fillImages != null) dp(2F).toFloat() else 0F, 0F, 0F, 0x80000000.toInt())
    }

    /**
     * Rebinding with the same URL keeps the loaded picture. A new URL cancels the previous load.
     */
    private fun loadImage(url: String?) {
        // null == null also returns here, so rebinding a cell that has no picture does no work.
        if (url == imageUrl) return
        imageUrl = url
        imageJob?.cancel()
        imageJob = null
        // The old picture is cleared at once, so a recycled cell never shows the previous app's
        // picture while the new one downloads.
        imageView.setImageDrawable(null)
        url ?: return
        imageJob = GlobalMainScope.launch {
            val bitmap = try {
                val response = Http.request(url, { BitmapFactory.decodeStream(it.stream) })
                // An unsuccessful response yields null, and the view is left empty.
                response.data.takeIf { response.isSuccess } as Bitmap?
            } catch (e: CancellationException) {
                // Rethrown so that a job cancelled by a newer bind stops here. Caught as a plain
                // Exception, it would be logged and its null bitmap would overwrite the picture of
                // the newer load.
                throw e
            } catch (e: Exception) {
                FileLog.e(e)
                null
            }
            imageView.setImageBitmap(bitmap)
        }
    }

    private class Cell(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // The height is replaced by an exact spec equal to the width, which is what makes
            // every cell square whatever the list asks for.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Skeleton of one cell for the list's loading view.
     */
    object Flicker {
        /**
         * Draws the cell at (x, y) with the given width in the shimmer paint, with the icon and
         * name places cut out in the background paint, and returns the cell's height.
         */
        fun draw(
            canvas: Canvas,
            x: Float,
            y: Float,
            width: Float,
            cornerRadius: Float,
            size: Size,
            paint: Paint,
            backgroundPaint: Paint,
        ): Float {
            // The placeholder's height equals its width, matching the square Cell.
            val height = width
            val padding = dp(PADDING).toFloat()
            val iconSize = dp(size.iconSize).toFloat()
            val textHeight = dp(size.textSize).toFloat()
            canvas.drawRoundRect(x, y, x + width, y + height, cornerRadius, cornerRadius, paint)
            // The icon placeholder's corners are half the cell's corner radius: 12 dp / 2 = 6 dp.
            val iconRadius = dp(CORNER_RADIUS).toFloat() / 2
            canvas.drawRoundRect(x + padding, y + padding, x + padding + iconSize, y + padding + iconSize, iconRadius, iconRadius, backgroundPaint)
            val textRadius = textHeight / 2
            // The name bar stops at 70% of the width. For a 300 px cell it ends at x + 210, and
            // its height uses the text size in dp as an estimate of one text line.
            canvas.drawRoundRect(x + padding, y + height - padding - textHeight, x + width * 0.7F, y + height - padding, textRadius, textRadius, backgroundPaint)
            return height
        }
    }

    private companion object {
        /**
         * Both values are in dp and are converted with dp() where they are used.
         */
        const val PADDING = 12F
        const val CORNER_RADIUS = 12F
    }
}
