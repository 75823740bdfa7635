package com.welrilio.messenger.media

fun videoDisplayRatio(width: Int, height: Int, rotation: Int): Float? {
    if (width <= 0 || height <= 0) return null
    // floorMod makes -90 and 270 count as quarter turns. For example, 1920x1080 at 90 gives
    // 0.5625.
    return if (Math.floorMod(rotation, 180) == 90) {
        height.toFloat() / width.toFloat()
    } else {
        width.toFloat() / height.toFloat()
    }
}

fun fitVideoViewport(width: Float, height: Float, ratio: Float): VideoViewportSize {
    // An invalid ratio is treated as square.
    val safeRatio = ratio.takeIf { it.isFinite() && it > 0f } ?: 1f
    // For example, a 1000x1000 box with ratio 2 gives 1000x500.
    val fittedWidth = minOf(width.coerceAtLeast(0f), height.coerceAtLeast(0f) * safeRatio)
    return VideoViewportSize(fittedWidth, fittedWidth / safeRatio)
}

/** A fitted video frame size, in the units of the box it was fitted into. */
data class VideoViewportSize(val width: Float, val height: Float)
