/*
 * Four crop-box corners, each flagged by whether it lies on the left and top edges.
 */
package com.welrilio.messenger.media

internal enum class CropCorner(
    val left: Boolean,
    val top: Boolean
) {
    TopLeft(left = true, top = true), TopRight(left = false, top = true),
    BottomLeft(left = true, top = false), BottomRight(left = false, top = false)
}
