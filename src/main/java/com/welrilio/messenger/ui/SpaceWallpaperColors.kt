/*
 * Holds the palette, tile size and opacity for the space wallpaper, and computes its four-corner
 * background gradient at a normalized position.
 */
package com.welrilio.messenger.ui

import kotlin.math.roundToInt

object SpaceWallpaperColors {
    const val TOP_LEFT = 0xFFCBC4DF.toInt()
    const val TOP_RIGHT = 0xFFBFD5DD.toInt()
    const val BOTTOM_LEFT = 0xFFE5CDC7.toInt()
    const val BOTTOM_RIGHT = 0xFFCCD8CF.toInt()
    const val INK = 0xFF80738E.toInt()
    const val TILE_DP = 480f
    const val OPACITY = 0.42f

    // Bilinear blend of the four corner colours, channel by channel, fully opaque.
    fun gradient(x: Float, y: Float): Int {
        // Positions outside 0..1 clamp to the nearest edge colour.
        val horizontal = x.coerceIn(0f, 1f)
        val vertical = y.coerceIn(0f, 1f)
        // Extracts the 8-bit channel at the given bit shift: 16 red, 8 green, 0 blue.
        fun chan(color: Int, shift: Int) = (color ushr shift) and 0xFF
        var out = 0xFF shl 24
        for (shift in intArrayOf(16, 8, 0)) {
            val topLeft = chan(TOP_LEFT, shift)
            val topRight = chan(TOP_RIGHT, shift)
            val bottomLeft = chan(BOTTOM_LEFT, shift)
            val bottomRight = chan(BOTTOM_RIGHT, shift)
            val top = topLeft * (1f - horizontal) + topRight * horizontal
            val bottom = bottomLeft * (1f - horizontal) + bottomRight * horizontal
            // At (0.5, 0.5) red gives top 197, bottom 216.5 and value 206.75, which rounds to 207.
            val value = (top * (1f - vertical) + bottom * vertical).roundToInt()
            out = out or (value shl shift)
        }
        return out
    }
}
