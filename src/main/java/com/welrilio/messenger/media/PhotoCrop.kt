/*
 * Describes a crop as a rectangle in normalized 0..1 image coordinates. It converts the rectangle
 * to whole pixels for a given image size and produces moved, corner-resized or centered copies.
 * Every result is built through the validating constructor, so each step clamps its values into
 * the unit square first.
 */
package com.welrilio.messenger.media

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

data class PhotoCrop(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    init {
        require(listOf(
            left,
            top,
            right,
            bottom,
        ).all(Float::isFinite))
        // Edges must lie inside the unit square with positive width and height, so an empty or
        // inverted crop throws.
        require(left >= 0f && top >= 0f && right <= 1f && bottom <= 1f && left < right && top < bottom)
    }

    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top

    fun pixels(imageWidth: Int, imageHeight: Int): CropPixels {
        require(imageWidth > 0 && imageHeight > 0)
        // Floor on the start edges and ceil on the end edges make the pixel box cover the whole
        // crop and keep it at least 1 pixel wide and high. For example, left 0.25 and right 0.5 on
        // a width of 10 give x 2, right 5 and width 3.
        val x = floor(left * imageWidth.toDouble()).toInt().coerceIn(0, imageWidth - 1)
        val y = floor(top * imageHeight.toDouble()).toInt().coerceIn(0, imageHeight - 1)
        val right = ceil(right * imageWidth.toDouble()).toInt().coerceIn(x + 1, imageWidth)
        val bottom = ceil(bottom * imageHeight.toDouble()).toInt().coerceIn(y + 1, imageHeight)
        return CropPixels(x, y, right - x, bottom - y)
    }

    internal fun moved(dx: Float, dy: Float): PhotoCrop {
        // The delta is limited so the rectangle stops at the edges while keeping its size; the
        // later clamps only absorb float rounding.
        val x = dx.coerceIn(-left, 1f - right)
        val y = dy.coerceIn(-top, 1f - bottom)
        return PhotoCrop(
            (left + x).coerceAtLeast(0f),
            (top + y).coerceAtLeast(0f),
            (right + x).coerceAtMost(1f),
            (bottom + y).coerceAtMost(1f),
        )
    }

    internal fun resized(
        corner: CropCorner,
        dx: Float,
        dy: Float,
        minWidth: Float,
        minHeight: Float,
        ratio: Float?,
    ): PhotoCrop {
        // The corner opposite the dragged one stays fixed, and the space between it and the image
        // edge caps the new size.
        val anchorX = if (corner.left) right else left
        val anchorY = if (corner.top) bottom else top
        val maximumWidth = if (corner.left) anchorX else 1f - anchorX
        val maximumHeight = if (corner.top) anchorY else 1f - anchorY
        val proposedWidth = width + if (corner.left) -dx else dx
        val proposedHeight = height + if (corner.top) -dy else dy
        val nextWidth: Float
        val nextHeight: Float
        if (ratio != null) {
            require(ratio.isFinite() && ratio > 0f)
            val maximumRatioWidth = min(maximumWidth, maximumHeight * ratio)
            // The minimum is capped at the maximum so coerceIn cannot throw when little room is
            // left; the same holds on the free path.
            val minimumRatioWidth = max(minWidth, minHeight * ratio).coerceAtMost(maximumRatioWidth)
            // The axis with the larger drag, measured in width units, drives the size. With ratio
            // 2, dx 0.1 and dy 0.1, the height wins because 0.2 is greater than 0.1.
            nextWidth = (if (abs(dx) >= abs(dy * ratio)) {
                proposedWidth
            } else {
                proposedHeight * ratio
            }).coerceIn(minimumRatioWidth, maximumRatioWidth)
            nextHeight = nextWidth / ratio
        } else {
            nextWidth = proposedWidth.coerceIn(minWidth.coerceAtMost(maximumWidth), maximumWidth)
            nextHeight = proposedHeight.coerceIn(minHeight.coerceAtMost(maximumHeight), maximumHeight)
        }
        return PhotoCrop(
            if (corner.left) (anchorX - nextWidth).coerceAtLeast(0f) else anchorX,
            if (corner.top) (anchorY - nextHeight).coerceAtLeast(0f) else anchorY,
            if (corner.left) anchorX else (anchorX + nextWidth).coerceAtMost(1f),
            if (corner.top) anchorY else (anchorY + nextHeight).coerceAtMost(1f),
        )
    }

    companion object {
        val Full = PhotoCrop(0f, 0f, 1f, 1f)

        internal fun centered(imageRatio: Float, cropRatio: Float): PhotoCrop {
            require(imageRatio.isFinite() && imageRatio > 0f)
            require(cropRatio.isFinite() && cropRatio > 0f)
            // This gives the largest centered box of the target aspect. An image ratio of 2 with a
            // crop ratio of 1 gives width 0.5 and height 1, so the left edge is 0.25.
            val width = min(1f, cropRatio / imageRatio)
            val height = min(1f, imageRatio / cropRatio)
            return PhotoCrop((1f - width) / 2f, (1f - height) / 2f, (1f + width) / 2f, (1f + height) / 2f)
        }
    }
}
