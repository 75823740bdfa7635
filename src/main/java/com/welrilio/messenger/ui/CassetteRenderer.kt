/*
 * Paints the cassette in its fixed 1609 by 977 artwork space, scaled to the requested size and
 * turned 180 degrees about its center. Inside the rounded window clip it fills a dark backing and
 * draws two reels whose tape radius comes from CassetteGeometry.radius. It then draws the front
 * bitmap over everything without the clip. One Paint is shared, so each step sets the style, color
 * and shader it needs.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

class CassetteRenderer(private val front: Bitmap) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val target = RectF(0f, 0f, 1609f, 977f)
    private val window = RectF(374f, 368f, 1234f, 564f)
    private val clip = Path().apply { addRoundRect(window, 40f, 40f, Path.Direction.CW) }
    private val rim = RadialGradient(-28f, -45f, 150f, intArrayOf(0xFFFFF1D3.toInt(), 0xFFC3AD8B.toInt(), 0xFF796650.toInt()), floatArrayOf(0f, 0.8f, 1f), Shader.TileMode.CLAMP)
    private val cream = LinearGradient(0f, -79f, 48f, 79f, 0xFFF9E9C8.toInt(), 0xFFBBA17B.toInt(), Shader.TileMode.CLAMP)

    fun draw(canvas: Canvas, width: Float, height: Float, progress: Float, left: Float, right: Float) {
        canvas.save()
        canvas.scale(width / 1609f, height / 977f)
        canvas.rotate(180f, 804.5f, 488.5f)
        canvas.save()
        canvas.clipPath(clip)
        paint.color = 0xFF211C18.toInt()
        canvas.drawRect(window, paint)
        // After the 180-degree turn, x 478 lands at 1131 on screen, so this reel shows on the
        // right and takes the right angle.
        reel(canvas, 478f, CassetteGeometry.radius(progress, false), right)
        reel(canvas, 1131f, CassetteGeometry.radius(progress, true), left)
        // Restoring here drops the window clip before the front bitmap is drawn; the outer restore
        // then undoes the scale and rotation.
        canvas.restore()
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawBitmap(front, null, target, paint)
        canvas.restore()
    }

    private fun reel(canvas: Canvas, x: Float, radius: Float, angle: Float) {
        paint.style = Paint.Style.FILL
        paint.color = 0xFF61402B.toInt()
        canvas.drawCircle(x, 468f, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = 0xFF39281D.toInt()
        var loop = CassetteGeometry.CORE
        // Draws a ring every 5 units from the core outward, so a full 300 radius draws 39 circles.
        while (loop < radius) {
            canvas.drawCircle(x, 468f, loop, paint)
            loop += 5f
        }
        paint.style = Paint.Style.FILL
        canvas.save()
        canvas.translate(x, 468f)
        canvas.rotate(angle)
        paint.shader = rim
        canvas.drawCircle(0f, 0f, 94f, paint)
        paint.shader = cream
        canvas.drawCircle(0f, 0f, 79f, paint)
        // Clearing the shader lets the following solid colors take effect.
        paint.shader = null
        paint.color = 0xFF4B4742.toInt()
        canvas.drawCircle(0f, 0f, 62f, paint)
        paint.color = 0xFFEAD7B3.toInt()
        repeat(6) {
            canvas.drawRect(-9f, -78f, 9f, -52f, paint)
            canvas.rotate(60f)
        }
        paint.color = 0x59353330
        canvas.drawCircle(0f, 0f, 42f, paint)
        canvas.restore()
    }
}
