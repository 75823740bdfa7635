/*
 * Immutable value holding a color int, a width and an ordered list of PhotoPoint values.
 */
package com.welrilio.messenger.media

data class PhotoStroke(
    val color: Int,
    val width: Float,
    val points: List<PhotoPoint>
)
