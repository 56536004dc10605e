/*
 * Paints a Mini App's action bar and the header strip behind its content, and animates both when a
 * content header appears or disappears. The action bar gets a two-band drawable whose colors, band
 * split and title/icon/selector colors are blended by one ValueAnimator. updateContent detects a
 * change in header presence and calls updateActionBar with the content view. The animator's curve
 * first finishes the bar colors and then grows contentHeaderValue, which drawContent reads on each
 * draw. destroy captures isHeader in a State that can seed a later instance.
 */
package org.telegram.ui.MiniApps

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.graphics.ColorUtils
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import kotlin.math.min

class HeaderBackground(bar: ActionBar, private val resourcesProvider: MiniAppTheme.ResourcesProvider, state: State?) {

  interface Header {

    val bottom: Int
    val roundOffset: Int

    fun drawFromBottom(canvas: Canvas, width: Int, imprecise: Boolean, paint: Paint)

  }

  class State(val isActionBarHeader: Boolean)

  /**
   * Fills the top headerValue fraction of its bounds with headerColor and the rest with color; for
   * example, height 100 and headerValue 0.4 give a 40 px header band above a 60 px band.
   */
  private class ActionBarBackgroundDrawable : Drawable() {

    var color: Int = 0
    var headerColor: Int = 0
    var headerValue: Float = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
      val bounds = bounds
      val height = bounds.height()
      val headerValue = this.headerValue.coerceIn(0f, 1f)
      // Truncation toward zero means a tiny fraction can yield no header band at all.
      val headerBottom = (height * headerValue).toInt()
      if (headerBottom > 0) {
        paint.color = headerColor
        val top = bounds.top
        canvas.drawRect(
          bounds.left.toFloat(),
          top.toFloat(),
          bounds.right.toFloat(),
          (top + headerBottom).toFloat(),
          paint
        )
      }
      if (headerBottom < height) {
        paint.color = color
        canvas.drawRect(
          bounds.left.toFloat(),
          (bounds.top + headerBottom).toFloat(),
          bounds.right.toFloat(),
          bounds.bottom.toFloat(),
          paint
        )
      }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
      return PixelFormat.TRANSLUCENT
    }

  }

  /**
   * Wraps the ActionBar and swaps in the two-band drawable, so the background getter's cast
   * depends on this init block having run first.
   */
  private class HeaderActionBar(state: State?, private val view: ActionBar) {

    var isHeader: Boolean = state?.isActionBarHeader == true

    init {
      view.background = ActionBarBackgroundDrawable()
    }

    val titleDescription = MiniAppTheme.Description(view, ThemeDescription.FLAG_AB_TITLECOLOR)
    val itemDescription = MiniAppTheme.Description(view, ThemeDescription.FLAG_AB_ITEMSCOLOR)
    val selectorDescription = MiniAppTheme.Description(view, ThemeDescription.FLAG_AB_SELECTORCOLOR)

    val background: ActionBarBackgroundDrawable
      get() = view.background as ActionBarBackgroundDrawable

    // Cancels the previous animator and starts the new one
    var animator: ValueAnimator? = null
      set(value) {
        if (field != value) {
          field?.cancel()
          field = value
          value?.start()
        }
      }

    val height: Int
      get() = view.height

  }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val actionBar = HeaderActionBar(state, bar)

  /**
   * Fraction of the content height that drawContent may fill with header color; 1 means no limit
   * below headerBottom.
   */
  private var contentHeaderValue = 1f

  fun updateActionBar(animated: Boolean) {
    updateActionBar(animated, null)
  }

  /**
   * Header keys apply only while the bar is in header mode; otherwise the default action bar keys
   * are used.
   */
  private fun getColor(headerKey: Int, normalKey: Int): Int {
    return Theme.getColor(if (actionBar.isHeader) headerKey else normalKey, resourcesProvider)
  }

  private fun updateActionBar(animated: Boolean, content: View?) {
    val newBackgroundColor = Theme.getColor(Theme.key_actionBarDefault, resourcesProvider)
    val newHeaderColor = Theme.getColor(MiniAppTheme.Key.HEADER_BACKGROUND.value, resourcesProvider)
    val newTitleColor = getColor(MiniAppTheme.Key.HEADER_TEXT.value, Theme.key_actionBarDefaultTitle)
    val newItemColor = getColor(MiniAppTheme.Key.HEADER_ICON.value, Theme.key_actionBarDefaultIcon)
    val newSelectorColor = getColor(MiniAppTheme.Key.HEADER_SELECTOR.value, Theme.key_actionBarDefaultSelector)
    val background = actionBar.background

    // Cancels any animation in progress so its listener stops writing colors before new ones are
    // chosen.
    NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors, true)
    actionBar.animator = null

    // A bar with zero height has not been laid out, so it snaps to the new colors instead of
    // animating.
    if (animated && actionBar.height != 0) {
      val oldBackgroundColor = background.color
      val oldHeaderColor = background.headerColor
      val oldHeaderValue = background.headerValue
      val newHeaderValue = if (actionBar.isHeader) 1f else 0f
      val oldTitleColor = actionBar.titleDescription.color
      val oldItemColor = actionBar.itemDescription.color
      val oldSelectorColor = actionBar.selectorDescription.color
      val animateContent = actionBar.isHeader && content != null && content.height > 0
      // The non-null assertion holds because animateContent already requires content to be
      // non-null.
      val ratio = if (animateContent) actionBar.height.toFloat() / content!!.height else 1f
      val animator = ValueAnimator.ofFloat(0f, 1f)
      // The content grow-in gets a longer duration than a plain color change.
      animator.setDuration(if (animateContent) 400L else 100L)
      var began = true
      animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
        val value = animator.animatedValue as Float
        // Past 1 the header colors are settled and the rest of the curve drives the content header
        val curveValue = (((1 / ratio - 2f) * value + 2f) * value).also {
          if (it >= 1f) {
            if (animateContent) {
              // Maps the curve's excess over 1 to 0..1; with ratio 0.2, a curve of 3 gives (3 − 1)
              // / 4 = 0.5.
              contentHeaderValue = (it - 1f) / (1 / ratio - 1f)
              content!!.invalidate()
            }
            // The first frame at or past 1 still applies the final colors with progress clamped to
            // 1. Later frames return early, so only the content header keeps changing.
            if (began) {
              began = false
            } else {
              return@AnimatorUpdateListener
            }
          }
        }
        val progress = min(curveValue, 1f)
        background.color = ColorUtils.blendARGB(oldBackgroundColor, newBackgroundColor, progress)
        background.headerColor = ColorUtils.blendARGB(oldHeaderColor, newHeaderColor, progress)
        background.headerValue = AndroidUtilities.lerp(oldHeaderValue, newHeaderValue, progress)
        background.invalidateSelf()

        actionBar.titleDescription.color = ColorUtils.blendARGB(oldTitleColor, newTitleColor, progress)
        actionBar.itemDescription.color = ColorUtils.blendARGB(oldItemColor, newItemColor, progress)
        actionBar.selectorDescription.color = ColorUtils.blendARGB(oldSelectorColor, newSelectorColor, progress)
      })
      // Starting at 0 hides the content header fill until the bar colors have finished blending.
      contentHeaderValue = if (animateContent) 0f else 1f
      content?.invalidate()
      actionBar.animator = animator
    } else {
      background.color = newBackgroundColor
      background.headerColor = newHeaderColor
      background.headerValue = if (actionBar.isHeader) 1f else 0f
      background.invalidateSelf()

      actionBar.titleDescription.color = newTitleColor
      actionBar.itemDescription.color = newItemColor
      actionBar.selectorDescription.color = newSelectorColor

      contentHeaderValue = 1f
      content?.invalidate()
    }
  }

  /**
   * Luminance 0.7 or above counts as light; the header background is used only in header mode.
   */
  fun isLightActionBar(): Boolean {
    return ColorUtils.calculateLuminance(
      getColor(
        MiniAppTheme.Key.HEADER_BACKGROUND.value,
        MiniAppTheme.Key.WINDOW_BACKGROUND.value
      )
    ) >= 0.7f
  }

  fun updateContent(content: View, header: Header?) {
    // A header counts as present only when its bottom is positive; a null header counts as absent.
    val isHeader = (header?.bottom ?: 0) > 0
    if (actionBar.isHeader != isHeader) {
      actionBar.isHeader = isHeader
      updateActionBar(true, content)
    }
  }

  /**
   * Does nothing when the header has no visible bottom. With imprecise set, it skips the solid
   * fills and only the header's own drawing runs.
   */
  fun drawContent(content: View, header: Header, canvas: Canvas, imprecise: Boolean) {
    val headerBottom = header.bottom
    if (headerBottom <= 0) {
      return
    }
    val roundOffset = header.roundOffset
    val headerValue = contentHeaderValue.coerceIn(0f, 1f)
    if (headerValue > 0f && !imprecise) {
      paint.color = Theme.getColor(MiniAppTheme.Key.HEADER_BACKGROUND.value, resourcesProvider)
      // The solid fill stops at the smaller of the animated height and headerBottom; headerBottom
      // 200, content 1000 and value 0.1 give a 100 px fill.
      val value = min((content.height * headerValue).toInt(), headerBottom)
      canvas.drawRect(
        0f,
        0f,
        content.width.toFloat(),
        value.toFloat(),
        paint
      )
      if (value < headerBottom) {
        // The rest of the strip fades with the fill ratio. In that example the 100..200 band is
        // drawn at half alpha, since setting color reset the alpha just before.
        paint.alpha = paint.alpha * value / headerBottom
        canvas.drawRect(
          0f,
          value.toFloat(),
          content.width.toFloat(),
          headerBottom.toFloat(),
          paint
        )
      }
    }
    canvas.save()
    // Moves the origin roundOffset above headerBottom, so the header draws from its bottom edge
    // and the rounded rect overlaps that edge.
    canvas.translate(0f, (headerBottom - roundOffset).toFloat())

    // The shared paint is passed on, and its color is set again before the rounded rect is drawn.
    header.drawFromBottom(canvas, content.width, imprecise, paint)

    if (!imprecise) {
      paint.color = Theme.getColor(MiniAppTheme.Key.WINDOW_BACKGROUND.value, resourcesProvider)
      // A window-colored rect with corner radius roundOffset and height twice roundOffset. Its
      // rounded top corners show header color behind them where content begins.
      canvas.drawRoundRect(
        0f,
        0f,
        content.width.toFloat(),
        (2 * roundOffset).toFloat(),
        roundOffset.toFloat(),
        roundOffset.toFloat(),
        paint
      )
    }

    canvas.restore()
  }

  // Stops any running animation and returns the state to restore later
  fun destroy(): State {
    actionBar.animator = null
    return State(actionBar.isHeader)
  }

}
