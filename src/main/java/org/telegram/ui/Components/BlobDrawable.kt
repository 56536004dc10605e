/*
 * Keeps a current and a target radius and angle for each point, with a progress between them;
 * update advances progress and swaps in new targets, and draw interpolates every point and joins
 * neighbours with cubic curves into one closed path.
 */
package org.telegram.ui.Components

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.tan
import org.telegram.messenger.AndroidUtilities.lerp
import org.telegram.messenger.LiteMode

/**
 * A wobbling round blob of [count] points around a centre, each point at a radius between
 * [minRadius] and [maxRadius]. Every point drifts towards a new random radius and angle; when it
 * gets there it picks the next. Nothing moves while the [liteFlag] effects are off.
 */
open class BlobDrawable(private val count: Int, private val liteFlag: Int) {
    var minRadius = 0f
    var maxRadius = 0f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val radius = FloatArray(count)
    private val angle = FloatArray(count)
    private val radiusNext = FloatArray(count)
    private val angleNext = FloatArray(count)
    private val progress = FloatArray(count)
    private val speed = FloatArray(count)
    private val random = Random()
    private val path = Path()
    private val matrix = Matrix()
    private val start = FloatArray(4)
    private val end = FloatArray(4)

    /** Control point length that makes cubic segments between the points round. */
    private val handle = (4.0 / 3.0 * tan(PI / (2 * count))).toFloat()

    init {
        // minRadius and maxRadius are still 0 here, so every first position has radius 0 until
        // generateBlob runs again after they are set.
        generateBlob()
    }

    /** Picks new current and next positions for every point. */
    fun generateBlob() {
        for (i in 0 until count) {
            generateBlob(radius, angle, i)
            generateBlob(radiusNext, angleNext, i)
            progress[i] = 0f
        }
    }

    /** A random radius in range and an angle near the point's share of the circle. */
    protected open fun generateBlob(radius: FloatArray, angle: FloatArray, index: Int) {
        val step = 360f / count
        radius[index] = minRadius + random.nextFloat() * (maxRadius - minRadius)
        // The angle stays within 5% of a step around the point's slot: with count 8 the step is
        // 45°, so point 2 lands between 87.75° and 92.25°.
        angle[index] = step * index + (random.nextFloat() * 2f - 1f) * step * 0.05f
        speed[index] = 0.017f + 0.003f * random.nextFloat()
    }

    /** Moves the points on; louder [amplitude] moves them faster. */
    fun update(amplitude: Float, speedScale: Float) {
        if (!LiteMode.isEnabled(liteFlag)) return
        for (i in 0 until count) {
            // Speed 0.02 at amplitude 0 adds 0.016, about 63 calls per move; amplitude 1 at
            // speedScale 1 adds 0.03 more, about 22 calls.
            progress[i] += speed[i] * MIN_SPEED + amplitude * speed[i] * MAX_SPEED * speedScale
            if (progress[i] >= 1f) {
                // The target becomes the new start, and any overshoot past 1 is dropped.
                progress[i] = 0f
                radius[i] = radiusNext[i]
                angle[i] = angleNext[i]
                generateBlob(radiusNext, angleNext, i)
            }
        }
    }

    fun draw(cx: Float, cy: Float, canvas: Canvas, paint: Paint) {
        path.reset()
        for (i in 0 until count) {
            val next = (i + 1) % count
            val r1 = lerp(radius[i], radiusNext[i], progress[i])
            val r2 = lerp(radius[next], radiusNext[next], progress[next])
            val a1 = lerp(angle[i], angleNext[i], progress[i])
            val a2 = lerp(angle[next], angleNext[next], progress[next])
            // min plus half the difference is the mean of r1 and r2; with count 8, handle is
            // 4/3·tan(π/16) ≈ 0.265, so radii 100 and 80 give l ≈ 23.9.
            val l = handle * (min(r1, r2) + abs(r1 - r2) / 2f)

            // Points are built straight above the centre with the control point along the tangent,
            // then rotated about the centre by their angle.
            start[0] = cx; start[1] = cy - r1; start[2] = cx + l; start[3] = cy - r1
            matrix.setRotate(a1, cx, cy)
            matrix.mapPoints(start)
            end[0] = cx; end[1] = cy - r2; end[2] = cx - l; end[3] = cy - r2
            matrix.setRotate(a2, cx, cy)
            matrix.mapPoints(end)

            // Only the first segment moves the pen; each later one starts where the previous one
            // ended, and the last ends on point 0.
            if (i == 0) {
                path.moveTo(start[0], start[1])
            }
            path.cubicTo(start[2], start[3], end[2], end[3], end[0], end[1])
        }
        canvas.drawPath(path, paint)
    }

    companion object {
        private const val MIN_SPEED = 0.8f
        private const val MAX_SPEED = 1.5f
    }
}
