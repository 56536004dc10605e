// Stands in for the native Lottie renderer behind RLottieDrawable: it draws the shape layers
// shown at a frame, with their rectangles ("rc") and ellipses ("el") at their static positions,
// sizes and corner radii, filled with the layer's fill ("fl") colour and opacity. Animated values,
// transforms, strokes and masks are left out.
package org.telegram.ui.Components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import org.json.JSONArray
import org.json.JSONObject

object LottieRenderer {

    fun render(json: JSONObject, frame: Int, bitmap: Bitmap) {
        val canvas = Canvas(bitmap)
        canvas.scale(bitmap.width / json.optDouble("w", 1.0).toFloat(), bitmap.height / json.optDouble("h", 1.0).toFloat())
        val layers = json.optJSONArray("layers") ?: return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF()
        // The first layer is the top one, so layers are drawn from the last.
        for (i in layers.length() - 1 downTo 0) {
            val layer = layers.getJSONObject(i)
            // Only shape layers (ty 4) are drawn; solid, image and precomposition layers, which
            // Lottie players render, are skipped.
            if (layer.optInt("ty") != 4 || frame < layer.optInt("ip") || frame >= layer.optInt("op", Int.MAX_VALUE)) continue
            val shapes = layer.optJSONArray("shapes") ?: continue
            // One fill colours all top-level shapes here, while Lottie players also draw shapes
            // and fills nested in groups ("gr").
            val fill = (0 until shapes.length()).map { shapes.getJSONObject(it) }.firstOrNull { it.optString("ty") == "fl" } ?: continue
            val c = value(fill, "c") ?: continue
            val opacity = (value(fill, "o")?.optDouble(0, 100.0) ?: 100.0) / 100.0
            paint.color = Color.argb(
                (255 * c.optDouble(3, 1.0) * opacity).toInt(),
                (255 * c.optDouble(0)).toInt(), (255 * c.optDouble(1)).toInt(), (255 * c.optDouble(2)).toInt(),
            )
            for (j in 0 until shapes.length()) {
                val shape = shapes.getJSONObject(j)
                val type = shape.optString("ty")
                if (type != "rc" && type != "el") continue
                val p = value(shape, "p") ?: continue
                val s = value(shape, "s") ?: continue
                val x = p.optDouble(0).toFloat()
                val y = p.optDouble(1).toFloat()
                val w = s.optDouble(0).toFloat() / 2f
                val h = s.optDouble(1).toFloat() / 2f
                rect.set(x - w, y - h, x + w, y + h)
                if (type == "el") {
                    canvas.drawOval(rect, paint)
                } else {
                    val r = value(shape, "r")?.optDouble(0)?.toFloat() ?: 0f
                    canvas.drawRoundRect(rect, r, r, paint)
                }
            }
        }
    }

    /** A property's static value as an array; a single number becomes a one-item array. */
    private fun value(obj: JSONObject, name: String): JSONArray? {
        val k = obj.optJSONObject(name)?.opt("k") ?: return null
        return k as? JSONArray ?: (k as? Number)?.let { JSONArray().put(it.toDouble()) }
    }
}
