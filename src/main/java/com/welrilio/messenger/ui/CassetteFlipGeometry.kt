/*
 * Computes the perspective outline of a thin card turning about its vertical axis through 0 to 180
 * degrees. frame scales, rotates and projects corners into a face quad and a side-edge quad.
 * fitUnit then finds the largest unit size at which that frame fits a box.
 */
package com.welrilio.messenger.ui

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object CassetteFlipGeometry {
    private const val CAMERA = 3.4f
    const val DEPTH = 0.055f

    data class Point(val x: Float, val y: Float)
    data class Frame(val face: List<Point>, val edge: List<Point>, val back: Boolean, val height: Float, val edgeLight: Float) {
        /**
         * Fades the edge strip in as the card turns: it is zero at |sin| 0.015 and full at 0.145,
         * so at 90 degrees it is 1.
         */
        val edgeOpacity: Float get() = ((edgeLight - 0.015f) / 0.13f).coerceIn(0f, 1f)
    }

    fun frame(degrees: Float): Frame {
        val angle = degrees.coerceIn(0f, 180f)
        val radians = angle / 180f * PI.toFloat()
        val cosine = cos(radians)
        val sine = sin(radians)
        val x = 1f
        // Only angles from 65 to 115 degrees change the height. With smoothstep easing, 90 degrees
        // gives phase 0.5, eased 0.5 and height about 0.804, and the height bottoms out near 0.607
        // from 115 degrees on.
        val phase = ((angle - 65f) / 50f).coerceIn(0f, 1f)
        val eased = phase * phase * (3f - 2f * phase)
        val height = -0.39279056f * eased + 1f
        val back = angle > 90f
        // Swapping sides past 90 degrees keeps the first face vertex on the left: at both 0 and
        // 180 degrees it projects to x -0.5.
        val frontSide = if (back) 0.5f else -0.5f
        val depthSign = if (back) -1f else 1f
        val backSide = -frontSide
        val face = listOf(
            point(height, cosine, sine, frontSide, -x, depthSign),
            point(height, cosine, sine, backSide, -x, depthSign),
            point(height, cosine, sine, backSide, x, depthSign),
            point(height, cosine, sine, frontSide, x, depthSign),
        )
        val edge = listOf(
            point(height, cosine, sine, -0.5f, -x, -1f),
            point(height, cosine, sine, -0.5f, -x, 1f),
            point(height, cosine, sine, -0.5f, x, 1f),
            point(height, cosine, sine, -0.5f, x, -1f),
        )
        return Frame(face, edge, back, height, abs(sine))
    }

    private fun point(height: Float, cosine: Float, sine: Float, x: Float, y: Float, depthSign: Float): Point =
        project(cosine, sine, x, y * height / 2f, DEPTH * depthSign / 2f)

    // Rotates the point around the vertical axis and applies a perspective projection.
    private fun project(cosine: Float, sine: Float, x: Float, y: Float, depth: Float): Point {
        val z = -x * sine + depth * cosine
        val rotated = x * cosine + depth * sine
        val scale = CAMERA / (CAMERA - z)
        return Point(rotated * scale, y * scale)
    }

    fun fitUnit(width: Float, height: Float, frame: Frame): Float {
        val top = (frame.face + frame.edge).maxOf { abs(it.y) } * 2f
        val side = ((frame.face + frame.edge).maxOf { abs(it.x) } * 2f).coerceAtLeast(1f)
        return min(width.coerceAtLeast(0f) * 0.98f / side, height.coerceAtLeast(0f) * 0.96f / top)
    }
}
