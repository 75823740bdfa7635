/*
 * Geometry helpers for the photo viewer: fit an image into the viewport, clamp pan offsets, keep a
 * tapped point in place while zooming, classify swipes, bound settle velocity and pick the next
 * zoom step.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal fun fittedPhotoSize(viewport: Size, image: Size): Size {
    if (viewport.width <= 0f || viewport.height <= 0f || image.width <= 0f || image.height <= 0f) return Size.Zero
    // A 1080x1920 viewport with a 4000x3000 image gives fit = min(0.27, 0.64) = 0.27, so the
    // result is 1080x810.
    val fit = min(viewport.width / image.width, viewport.height / image.height)
    return Size(image.width * fit, image.height * fit)
}

internal fun boundedPhotoOffset(value: Offset, scale: Float, fitted: Size, viewport: Size): Offset {
    // Panning is allowed only up to half the overflow; at scale 2.5 that image is 2700x2025, so
    // maxX = 810 and maxY = 52.5.
    val maxX = max(0f, (fitted.width * scale - viewport.width) / 2f)
    val maxY = max(0f, (fitted.height * scale - viewport.height) / 2f)
    return Offset(value.x.coerceIn(-maxX, maxX), value.y.coerceIn(-maxY, maxY))
}

internal fun photoZoomOffset(
    tap: Offset,
    offset: Offset,
    scale: Float,
    target: Float,
    fitted: Size,
    viewport: Size
): Offset {
    if (target == 1f) return Offset.Zero
    // Scaling about the tap: with scale 1, target 2.5 and a tap at (340,960) in 1080x1920, the
    // offset becomes (300,0).
    val relative = target / scale
    return boundedPhotoOffset(
        offset * relative + (Offset(viewport.width / 2f, viewport.height / 2f) - tap) * (relative - 1f),
        target,
        fitted,
        viewport
    )
}

// A swipe counts when it passes the threshold or is a short, quick flick.
internal fun photoSwipeDirection(distance: Float, elapsedMs: Long, touchSlop: Float, threshold: Float): Int {
    val distanceMet = abs(distance) >= threshold
    // With threshold 200 and slop 8, a distance of -30 in 120 ms counts as a flick and returns -1.
    val quickFlick = elapsedMs < 350L && abs(distance) > touchSlop * 2f
    return if (distanceMet || quickFlick) if (distance > 0f) 1 else -1 else 0
}

internal fun photoSettleVelocity(velocity: Float, width: Float): Float {
    if (!velocity.isFinite() || !width.isFinite() || width <= 0f) return 0f
    // A width of 1080 caps speed at ±8640.
    return velocity.coerceIn(-width * 8f, width * 8f)
}

// Cycles the zoom level 1x -> 2.5x -> 5x -> 1x.
internal fun nextPhotoZoom(scale: Float): Float = when {
    // Cut-offs sit just below 2.5 and 5, so a scale a hair under a step still advances.
    scale < 2.49f -> 2.5f
    scale < 4.99f -> 5f
    else -> 1f
}
