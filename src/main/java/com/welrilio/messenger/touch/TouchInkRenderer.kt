/*
 * Simulates and draws print-shaped ink for local and remote touches on a 360 by 540 canvas.
 * snapshot scales normalized contact points and creates or retargets one Head per finger; local
 * heads move at once, while remote heads are eased toward their target inside advance. Moving a
 * head lays Dot stamps every TRAIL_STEP units into a capped queue. Each frame advance runs before
 * draw: it ages out lifted heads and old dots and smooths angles, then draw paints the dots under
 * the heads, and hasAnimation says whether another frame is needed.
 */
package com.welrilio.messenger.touch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Thumbprint ink simulation shared by both sides of the screen.
 *
 * Local fingers stamp immediately; remote fingers live in a smoothed simulation
 * so motion from the peer reads as a continuous stroke. Stamps from both sides
 * are kept and drawn as one ordered trail.
 */
class TouchInkRenderer(
    private val print: Bitmap,
    private val brushes: List<Bitmap>,
) {
    /**
     * One finger: current position, target position, birth and lift times, and a tilt that eases
     * from angle toward target around base; carry is the distance walked since the last stamp,
     * kept below TRAIL_STEP.
     */
    private data class Head(
        val key: Int,
        val remote: Boolean,
        var x: Float,
        var y: Float,
        var tx: Float,
        var ty: Float,
        val born: Long,
        var up: Long?,
        val base: Float,
        var angle: Float,
        var target: Float,
        var carry: Float = 0f,
        // Reference point for tangent estimation; moved to the finger once it
        // has travelled more than 5 units away from it.
        var ax: Float = x,
        var ay: Float = y,
    )

    /**
     * One trail stamp; at drives its fade in draw and its removal 320 ms later in advance.
     */
    private data class Dot(
        val x: Float,
        val y: Float,
        val at: Long,
        val remote: Boolean,
        // Stamp serial; seeds the brush choice, rotation, size and speckles.
        val n: Int,
    )

    /**
     * Keys are finger ids, plus 32 for remote fingers; insertion order is the order heads are
     * drawn.
     */
    private val heads = LinkedHashMap<Int, Head>()
    /**
     * Oldest stamps sit at the front, so trimming by count or age removes from there.
     */
    private val dots = ArrayDeque<Dot>()
    private var serial = 0
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    var reducedMotion = false
    var fixedAngle = false

    init {
        // draw picks brush n mod 4, so four bitmaps are required.
        require(brushes.size >= 4)
    }

    var localColor = 0xFFF1C4AA.toInt()
        set(value) {
            if (field == value) return
            field = value
            // SRC_IN keeps each bitmap's alpha and replaces its colour with the chosen one; the
            // filter is rebuilt only when the colour really changes.
            localFilter = PorterDuffColorFilter(value, PorterDuff.Mode.SRC_IN)
        }
    private var localFilter = PorterDuffColorFilter(localColor, PorterDuff.Mode.SRC_IN)
    var remoteColor = 0xFFDDA088.toInt()
        set(value) {
            if (field == value) return
            field = value
            remoteFilter = PorterDuffColorFilter(value, PorterDuff.Mode.SRC_IN)
        }
    private var remoteFilter = PorterDuffColorFilter(remoteColor, PorterDuff.Mode.SRC_IN)

    /**
     * Each head on this side whose key is missing from points gets up set to now, but only the
     * first time, so the lift fade keeps its start. Then only the first four points are placed,
     * scaled from 0..1 to canvas units.
     */
    fun snapshot(remote: Boolean, points: List<ContactPoint>, now: Long) {
        // Remote fingers are keyed 32 above local ones.
        val offset = if (remote) 32 else 0
        val live = points.map { it.id + offset }.toSet()
        heads.values
            .filter { it.remote == remote && it.key !in live }
            .forEach { it.up = it.up ?: now }
        points.take(4).forEach {
            put(remote, it.id, it.x * 360f, it.y * 540f, now)
        }
    }

    fun clearSide(remote: Boolean) {
        // Removes without any fade.
        heads.values.removeAll { it.remote == remote }
        dots.removeAll { it.remote == remote }
    }

    /**
     * Bad ids and non-finite coordinates are dropped, and positions are clamped to the canvas. A
     * lifted or unknown finger gets a fresh Head, which restarts its reveal, with base tilt 0.24
     * rad for remote and -0.24 for local. Only local heads move now; remote heads just get a new
     * target.
     */
    private fun put(remote: Boolean, id: Int, rawX: Float, rawY: Float, time: Long) {
        if (id !in 0 until 32) return
        if (!rawX.isFinite() || !rawY.isFinite()) return
        val key = id + if (remote) 32 else 0
        val x = rawX.coerceIn(0f, 360f)
        val y = rawY.coerceIn(0f, 540f)
        val existing = heads[key]
        val head = if (existing == null || existing.up != null) {
            val base = if (remote) 0.24f else -0.24f
            Head(key, remote, x, y, x, y, time, null, base, base, base).also { heads[key] = it }
        } else existing
        head.tx = x
        head.ty = y
        if (!remote) move(head, x, y, time)
    }

    private fun stamp(head: Head, x: Float, y: Float, time: Long) {
        if (!reducedMotion) {
            dots.addLast(Dot(x, y, time, head.remote, serial++))
            // Caps the trail at 256 stamps by dropping the oldest.
            while (dots.size > 256) dots.removeFirst()
        }
    }

    private fun move(head: Head, nx: Float, ny: Float, time: Long) {
        val dx = nx - head.x
        val dy = ny - head.y
        val distance = hypot(dx, dy)
        // A jump over 120 units teleports the head and leaves a single stamp instead of a line of
        // stamps.
        if (distance > 120f) {
            head.x = nx
            head.y = ny
            head.ax = nx
            head.ay = ny
            head.carry = 0f
            stamp(head, nx, ny, time)
            return
        }
        // carry is below TRAIL_STEP, so along starts in (0, 12] and distance is positive inside
        // the loop. Example: carry 8, distance 20 puts stamps at 4 and 16, and carry becomes 28 %
        // 12 = 4.
        var along = TRAIL_STEP - head.carry
        while (along <= distance) {
            val f = along / distance
            stamp(head, head.x + dx * f, head.y + dy * f, time)
            along += TRAIL_STEP
        }
        head.carry = (head.carry + distance) % TRAIL_STEP
        head.x = nx
        head.y = ny
        val tx = nx - head.ax
        val ty = ny - head.ay
        if (hypot(tx, ty) > 5f) {
            val path = max(TRAIL_STEP, abs(tx) + abs(ty))
            // Tilt leans with the horizontal share of the motion, for example tx 10, ty 0 gives
            // path 12 and target base + 0.25; path never goes below 12, so short moves lean less.
            head.target = (head.base + (tx / path * 0.30f).coerceIn(-0.30f, 0.30f))
            head.ax = nx
            head.ay = ny
        }
    }

    fun advance(now: Long) {
        val last = previous
        // The step is 0 on the first call and at most 50 ms, which keeps the smoothing stable
        // after a pause.
        val delta = (if (last == null) 0L else now - last).coerceIn(0L, 50L).toFloat()
        previous = now
        // 220 ms matches the lift fade in draw, so a head is removed once it is invisible.
        heads.values.removeAll { it.up != null && now - it.up!! >= 220L }
        heads.values.forEach { head ->
            if (head.remote && head.up == null) {
                // Exponential approach with a 36 ms time constant; a 16 ms step gives f of about
                // 0.36, and reducedMotion snaps to the target.
                val f = if (reducedMotion) 1f else 1f - exp(-delta / 36f)
                move(
                    head,
                    head.x + (head.tx - head.x) * f,
                    head.y + (head.ty - head.y) * f,
                    now,
                )
            }
            head.angle = if (fixedAngle || reducedMotion) head.base else
                head.angle + (head.target - head.angle) * (1f - exp(-delta / 125f))
        }
        // Removes from the front while the front stamp is at least 320 ms old.
        while (dots.isNotEmpty() && now - dots.first.at >= 320L) dots.removeFirst()
        if (reducedMotion) dots.clear()
    }

    fun draw(c: Canvas, now: Long) {
        c.save()
        c.clipRect(0f, 0f, 360f, 540f)
        for (d in dots) {
            // life runs from 0 to 1 over 320 ms and fades both the stamp and its speckles.
            val life = ((now - d.at) / 320f).coerceIn(0f, 1f)
            val size = 18f + noise(d.n + 113) * 10f
            paint.colorFilter = if (d.remote) remoteFilter else localFilter
            paint.alpha = (33.149998f * (1f - life).pow(1.3f)).toInt()
            c.save()
            c.translate(d.x, d.y)
            c.rotate(noise(d.n + 13) * 360f)
            rect.set(-size / 2f, -size / 2f, size / 2f, size / 2f)
            // Masking the sign bit keeps the brush index non-negative after serial wraps around.
            c.drawBitmap(brushes[(d.n and 0x7fff_ffff) % 4], null, rect, paint)
            c.restore()
            // The filter is cleared so the speckle rects use the plain colour; alpha is set after
            // color because setting color replaces alpha.
            paint.colorFilter = null
            paint.color = if (d.remote) remoteColor else localColor
            paint.alpha = (45.9f * (1f - life).pow(1.3f)).toInt()
            repeat(2) { j ->
                val k = d.n * 7 + j
                val angle = noise(k + 417) * Math.PI.toFloat() * 2f
                // Two specks per dot, 9 to 19 units from its centre and 0.25 to 0.8 units wide,
                // placed from noise so they stay still across frames.
                val radius = 9f + noise(k + 459) * 10f
                val paintedSize = 0.25f + noise(k + 508) * 0.55f
                val px = d.x + cos(angle) * radius
                val py = d.y + sin(angle) * radius
                c.drawRect(px, py, px + paintedSize, py + paintedSize, paint)
            }
        }
        heads.values.forEach { head ->
            val reveal = if (reducedMotion) 1f else ease(((now - head.born) / 190f).coerceIn(0f, 1f))
            val fade = head.up?.let { up ->
                if (reducedMotion) 0f else 1f - ease(((now - up) / 220f).coerceIn(0f, 1f))
            } ?: 1f
            paint.colorFilter = if (head.remote) remoteFilter else localFilter
            paint.alpha = (fade * 244.79999f).toInt()
            c.save()
            c.translate(head.x, head.y)
            c.rotate(head.angle * 180f / Math.PI.toFloat())
            // A 60 by 86 rectangle centred on the finger, rotated by angle converted from radians
            // to degrees.
            rect.set(-30f, -43f, 30f, 43f)
            if (reveal < 1f) {
                // While revealing, the print goes into a layer and DST_IN with the radial gradient
                // keeps only an ellipse whose scale grows from 0.04 to 1.84 times the half
                // extents.
                c.saveLayer(rect, null)
                c.drawBitmap(print, null, rect, paint)
                val feather = 0.04f + 1.8f * reveal
                matrix.setScale(30f * feather, 43f * feather)
                gradient.setLocalMatrix(matrix)
                c.drawRect(rect, revealPaint)
                c.restore()
            } else {
                c.drawBitmap(print, null, rect, paint)
            }
            c.restore()
        }
        // Resets the shared paint so the next call starts from its defaults.
        paint.colorFilter = null
        paint.alpha = 255
        c.restore()
    }

    fun clear() {
        heads.clear()
        dots.clear()
        // With no previous time, the next advance uses a zero step.
        previous = null
    }

    /**
     * True while any stamp remains or any head is lifting, revealing, turning, or (remote) still
     * short of its target; always false under reducedMotion.
     */
    fun hasAnimation(now: Long): Boolean =
        !reducedMotion && (
            dots.isNotEmpty() ||
                heads.values.any {
                    it.up != null ||
                        now - it.born < 190L ||
                        !fixedAngle && abs(it.angle - it.target) > 0.002f ||
                        it.remote && hypot(it.tx - it.x, it.ty - it.y) > 0.02f
                }
            )

    internal val headCount get() = heads.size
    internal val trailCount get() = dots.size

    /**
     * Smoothstep: 0 stays 0, 1 stays 1, with a flat slope at both ends.
     */
    private fun ease(value: Float) = value * value * (3f - 2f * value)

    // Integer hash mapped to [0, 1].
    private fun noise(i: Int): Float {
        // The same input always gives the same value, so a dot's size, rotation, brush and specks
        // stay fixed from frame to frame.
        var h = i
        h = (h xor (h ushr 16)) * 0x45d9f3b
        h = (h xor (h ushr 16)) * 0x45d9f3b
        h = h xor (h ushr 16)
        return (h.toLong() and 0xffff_ffffL).toFloat() / 0xffff_ffffL.toFloat()
    }

    private val matrix = Matrix()
    private val rect = RectF()
    /**
     * A unit-radius circle at the origin, opaque up to 0.78 of the radius and then fading to
     * transparent; draw scales it through its local matrix.
     */
    private val gradient = RadialGradient(
        0f,
        0f,
        1f,
        intArrayOf(0xff000000.toInt(), 0xff000000.toInt(), 0),
        floatArrayOf(0f, 0.78f, 1f),
        Shader.TileMode.CLAMP,
    )
    private val revealPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = gradient
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    /**
     * Time of the last advance, used to compute the step.
     */
    private var previous: Long? = null

    companion object {
        /**
         * Distance in canvas units between consecutive trail stamps.
         */
        private const val TRAIL_STEP = 12f
    }
}
