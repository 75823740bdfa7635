/*
 * Draws one frame of a card flipping in 3D: a soft shadow ellipse, the card's edge strip, then the
 * visible face mapped onto the projected quad. CassetteFlipGeometry supplies the projection for
 * the current angle, which is cached until the angle changes. The front shows the square-cropped
 * artwork or a fallback made of an initial, title and artist. The back shows the cassette with
 * labels, and a moving highlight is then laid over the face.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.min

internal class FlipArtworkPainter(
    private val artwork: Bitmap?,
    private val cassette: CassetteRenderer?,
    private val title: String,
    private val artist: String,
) {
    /**
     * Shared by every draw step. Colour, shader, style and xfermode are changed per step and put
     * back afterwards, so later steps start from a fill paint with no shader.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val matrix = Matrix()
    /**
     * Unit-radius radial gradient. The canvas scale in draw stretches it into the shadow ellipse.
     */
    private val shadow =
        RadialGradient(0f, 0f, 1f, intArrayOf(0x50000000, 0x00000000), null, Shader.TileMode.CLAMP)
    /**
     * SRC_ATOP limits the highlight to pixels already drawn inside the page layer.
     */
    private val surfaceOnly = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_ATOP)
    /**
     * NaN never equals any angle, so the first draw always computes a projection.
     */
    private var previousAngle = Float.NaN
    private var projection = CassetteFlipGeometry.frame(0f)
    private val path = Path()
    /**
     * Centred square crop of the artwork. For example, 400x300 gives Rect(50, 0, 350, 300).
     */
    private val crop = artwork?.let {
        val side = min(it.width, it.height)
        Rect((it.width - side) / 2, (it.height - side) / 2, (it.width + side) / 2, (it.height + side) / 2)
    }

    fun draw(canvas: Canvas, width: Float, height: Float, angle: Float, progress: Float, left: Float, right: Float,
             background: Int, accent: Int, ink: Int) {
        if (previousAngle != angle) {
            projection = CassetteFlipGeometry.frame(angle)
            previousAngle = angle
        }
        val projected = projection
        val unit = CassetteFlipGeometry.fitUnit(width, height, projected)
        // A zero or negative unit means the card cannot be fitted, so nothing is drawn.
        if (unit <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val rotation = angle / 180f
        // angle / 180 * PI converts degrees to radians. At 0 degrees the value is 1, and at 90
        // degrees it is 0 because the face is edge-on.
        val foreshortened = kotlin.math.abs(kotlin.math.cos(rotation * Math.PI.toFloat()))

        canvas.save()
        // Lowest projected face point, in pixels. The shadow sits below it and is kept within the
        // space left under it.
        val baseline = cy + projected.face.maxOf { it.y } * unit
        val available = (height - baseline).coerceAtLeast(0f)
        canvas.translate(
            cx + projected.edgeLight * unit * 0.035f,
            baseline + min(unit * 0.045f, available * 0.5f),
        )
        // The ellipse narrows as the face turns: 0.54 of unit fully facing and 0.06 when edge-on.
        // Its height is capped by the remaining space.
        canvas.scale((0.06f + foreshortened * 0.48f) * unit, min(unit * 0.035f, available * 0.24f))
        paint.color = Color.WHITE
        paint.shader = shadow
        canvas.drawCircle(0f, 0f, 1f, paint)
        paint.shader = null
        canvas.restore()

        if (projected.edgeOpacity > 0f) {
            val edge = drawCoords(cx, unit, cy, projected.edge)
            path.reset()
            path.moveTo(edge[0], edge[1])
            // The edge holds four points, read from the flattened x,y array.
            for (index in 1 until 4) path.lineTo(edge[index * 2], edge[index * 2 + 1])
            path.close()
            paint.color = Color.argb(
                (255 * projected.edgeOpacity).toInt(),
                (33 + projected.edgeLight * 28).toInt(),
                (31 + projected.edgeLight * 26).toInt(),
                (27 + projected.edgeLight * 23).toInt(),
            )
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = unit * 0.002f
            paint.color = Color.argb((projected.edgeOpacity * 110).toInt(), 143, 133, 117)
            canvas.drawPath(path, paint)
            // Restores FILL because the paint is shared with the later face drawing.
            paint.style = Paint.Style.FILL
        }
        // Nearly edge-on faces are skipped and only the shadow and edge remain.
        if (foreshortened < 0.005f) return

        val back = projected.back
        // The back is drawn in a 1609x977 page space and the front in 1000x1000. The source
        // corners below and all label positions use these units.
        val pageWidth = if (back) 1609f else 1000f
        val pageHeight = if (back) 977f else 1000f
        val visible = drawCoords(cx, unit, cy, projected.face)
        val source = floatArrayOf(0f, 0f, pageWidth, 0f, pageWidth, pageHeight, 0f, pageHeight)
        // Maps the four page corners onto the projected face quad. When the mapping cannot be
        // computed, the face is not drawn.
        if (!matrix.setPolyToPoly(source, 0, visible, 0, 4)) return

        // The finally block restores to this mark even if drawing throws, so the matrix and clip
        // never leak to the caller.
        val mark = canvas.save()
        canvas.concat(matrix)
        try {
            val pageRect = RectF(0f, 0f, pageWidth, pageHeight)
            path.reset()
            path.addRoundRect(pageRect, if (projected.back) 50f else 62f,
                if (projected.back) 50f else 62f, Path.Direction.CW)
            canvas.clipPath(path)
            val lightAmount = (projected.edgeLight * 68).toInt()
            // An offscreen layer is used only when a highlight will fall on the cassette back, so
            // SRC_ATOP can confine the highlight to the cassette's pixels. Otherwise -1 marks that
            // no layer exists.
            val pageLayer = if (projected.back && cassette != null && lightAmount > 0) {
                canvas.saveLayer(pageRect, null)
            } else {
                -1
            }

            if (projected.back && cassette != null) {
                cassette.draw(canvas, pageWidth, pageHeight, progress, left, right)
                text.color = 0xFF29251F.toInt()
                text.textSize = 54f
                text.typeface = Typeface.DEFAULT
                label(canvas, artist, 241.35f, 703.44f, 1126.2999f)
                text.textSize = 60f
                text.typeface = Typeface.DEFAULT_BOLD
                label(canvas, title, 241.35f, 806.02496f, 1126.2999f)
            } else if (!projected.back && artwork != null) {
                paint.color = Color.WHITE
                canvas.drawBitmap(artwork, crop, pageRect, paint)
            } else {
                paint.color = background
                canvas.drawRect(pageRect, paint)
                // The overlay gradient keeps the accent's RGB and replaces its alpha, fading from
                // 0x65 to 0x15 across the page.
                paint.shader = LinearGradient(0f, 0f, pageWidth, pageHeight,
                    intArrayOf(0x65000000 or (accent and 0x00FFFFFF), 0x15000000 or (accent and 0x00FFFFFF)),
                    null, Shader.TileMode.CLAMP)
                canvas.drawRect(pageRect, paint)
                paint.shader = null
                text.typeface = Typeface.DEFAULT
                text.color = accent
                text.textSize = 230f
                // Uses the artist's first letter in upper case, or a note symbol when the artist
                // is blank.
                val glyph = artist.take(1).uppercase().ifBlank { "♪" }
                canvas.drawText(glyph, (pageWidth - text.measureText(glyph)) / 2f, pageHeight * 0.48f, text)
                text.textSize = 52f
                text.typeface = Typeface.DEFAULT_BOLD
                text.color = ink
                label(canvas, title, 75f, pageHeight * 0.72f, pageWidth - 150f)
                text.textSize = 39f
                text.typeface = Typeface.DEFAULT
                label(canvas, artist, 75f, pageHeight * 0.80f, pageWidth - 150f)
            }

            if (lightAmount > 0) {
                // The highlight centre slides with the rotation. At angle 90 on the 1609-wide back
                // it sits at 1609 * (0.12 + 0.5 * 0.76) = 804.5.
                val highlight = pageWidth * (0.12f + rotation * 0.76f)
                paint.color = Color.WHITE
                // Without a layer the highlight is drawn plainly over the clipped page.
                paint.xfermode = if (pageLayer >= 0) surfaceOnly else null
                paint.shader = LinearGradient(highlight - pageWidth * 0.35f, 0f,
                    highlight + pageWidth * 0.35f, pageHeight,
                    intArrayOf(0x00FFFFFF, (lightAmount shl 24) or 0x00FFFFFF, 0x00FFFFFF),
                    floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
                canvas.drawRect(pageRect, paint)
                paint.shader = null
                paint.xfermode = null
            }
            // Composites the cassette and its highlight back onto the canvas before the outer
            // restore.
            if (pageLayer >= 0) canvas.restoreToCount(pageLayer)
        } finally {
            canvas.restoreToCount(mark)
        }
    }

    /**
     * Flattens points into x,y pairs in canvas pixels, centred on cx, cy and scaled by unit.
     */
    private fun drawCoords(cx: Float, unit: Float, cy: Float, points: List<CassetteFlipGeometry.Point>) =
        points.flatMap { listOf(cx + it.x * unit, cy + it.y * unit) }.toFloatArray()

    /**
     * Truncates the text with an ellipsis to fit the given width, using the current text paint.
     */
    private fun label(canvas: Canvas, value: String, x: Float, y: Float, width: Float) {
        canvas.drawText(TextUtils.ellipsize(value, text, width, TextUtils.TruncateAt.END).toString(), x, y, text)
    }
}
