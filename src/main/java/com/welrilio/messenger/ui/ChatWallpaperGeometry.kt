/*
 * Computes where a chat wallpaper is drawn. cover fills the bounds while keeping the aspect ratio,
 * centred horizontally and aligned to the bottom; patternLeft centres a tile. capture stores the
 * first valid size with the keyboard height added back.
 */
package com.welrilio.messenger.ui

class ChatWallpaperGeometry {
    data class Bounds(val width: Int, val height: Int)
    data class ImageBounds(val left: Float, val top: Float, val width: Float, val height: Float)

    fun patternLeft(bounds: Bounds, tilePixels: Float): Float = (bounds.width - tilePixels) / 2f

    fun cover(bounds: Bounds, imageWidth: Int, imageHeight: Int): ImageBounds {
        require(imageWidth > 0 && imageHeight > 0)
        val scale = maxOf(bounds.width.toFloat() / imageWidth, bounds.height.toFloat() / imageHeight)
        val width = imageWidth * scale
        val height = imageHeight * scale
        // For 1080x1920 bounds and a 540x1200 image, scale = max(2, 1.6) = 2, giving 1080x2400 at
        // top −480, so the top is cropped.
        return ImageBounds((bounds.width - width) / 2f, bounds.height - height, width, height)
    }

    private var baseline: Bounds? = null

    // Фиксируем размер без IME вне зависимости от фактического состояния клавиатуры,
    // в том числе если она уже была открыта.
    fun capture(width: Int, height: Int, imeBottom: Int, systemBottom: Int): Bounds? {
        // Once stored, the baseline is returned unchanged on every later call.
        baseline?.let { return it }
        // Invalid sizes are not cached, so a later call can still capture.
        if (width <= 0 || height <= 0) return null
        return Bounds(
            width = width,
            height = height + (imeBottom - systemBottom).coerceAtLeast(0),
        ).also { baseline = it }
    }
}
