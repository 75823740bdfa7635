/*
 * Converts longitude and latitude to Web Mercator coordinates scaled to 0..1 and back, and gives
 * meters per pixel for a zoom level.
 */
package com.welrilio.messenger.location

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

object MapProjection {
    // Equatorial circumference of the Earth in meters.
    private const val EARTH_CIRCUMFERENCE = 4.007501668557849E07

    fun x(lon: Double): Double = (lon + 180.0) / 360.0

    fun y(lat: Double): Double {
        // Clamping to about ±85.05° keeps y within 0..1. Latitude 0 gives y 0.5.
        val radians = Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878))
        return (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0
    }

    fun point(x: Double, y: Double): MapPoint {
        // Wraps any x into one turn: 1.25 gives -90° and -0.25 gives 90°.
        val lonCycle = x % 1.0
        return MapPoint(
            Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y.coerceIn(0.0, 1.0))))),
            (lonCycle + 1.0) % 1.0 * 360.0 - 180.0,
        )
    }

    fun metersPerPixel(latitude: Double, zoom: Double, tileSize: Double): Double =
        EARTH_CIRCUMFERENCE * cos(Math.toRadians(latitude)) / (tileSize * 2.0.pow(zoom))
}
