/*
 * Validates contact points and tests whether two contact ellipses overlap. Each ellipse is sampled
 * into a 24-vertex polygon in a space where y is scaled by aspect. touches then runs a
 * separating-axis test on the two polygons.
 */
package com.welrilio.messenger.touch

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun ContactPoint.valid(): Boolean {
    if (id !in 0..31) return false
    if (!x.isFinite() || !y.isFinite()) return false
    if (x !in 0f..1f || y !in 0f..1f) return false
    if (g.kind !in setOf("ellipse", "circle", "fallback")) return false
    if (!g.major.isFinite() || !g.minor.isFinite() || !g.angle.isFinite()) return false
    if (g.major !in 0.008f..0.300f || g.minor !in 0.006f..g.major || g.angle !in 0f..<PI.toFloat()) return false
    // Kinds other than ellipse must be round and unrotated.
    if (g.kind != "ellipse" && !(g.major == g.minor && g.angle == 0f)) return false
    return true
}

private fun touchesPolygon(aspect: Float, point: ContactPoint): List<Pair<Float, Float>> {
    val cosa = cos(point.g.angle)
    val sina = sin(point.g.angle)

    return List(24) { index ->
        val theta = index * 0.2617994f
        val ex = point.g.major * cos(theta) / 2f
        val ey = point.g.minor * sin(theta) / 2f

        val px = point.x + ex * cosa - ey * sina
        // Only y is multiplied by aspect, matching TouchFeedback.distance.
        val py = point.y * aspect + ex * sina + ey * cosa

        px to py
    }
}

fun touches(a: ContactPoint, b: ContactPoint, gap: Float = 0f, aspect: Float = 1.3352941f): Boolean {
    val firstHull = touchesPolygon(aspect, a)
    val secondHull = touchesPolygon(aspect, b)
    val hulls = listOf(firstHull, secondHull)

    // Separating axis test over the edge normals of both hulls
    for (hull in hulls) {
        for (i in hull.indices) {
            val (x1, y1) = hull[i]
            val (x2, y2) = hull[(i + 1) % hull.size]

            val axisX = -(y2 - y1)
            val axisY = x2 - x1
            val length = sqrt(axisX * axisX + axisY * axisY)
            val projectedFirst = firstHull.map { (px, py) -> (px * axisX + py * axisY) / length }
            val projectedSecond = secondHull.map { (px, py) -> (px * axisX + py * axisY) / length }

            // A positive gap makes near overlaps count as separated, so true needs the projections
            // to overlap by at least gap on every axis.
            if (projectedFirst.max() < projectedSecond.min() + gap ||
                projectedSecond.max() < projectedFirst.min() + gap
            ) return false
        }
    }
    return true
}
