package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color

/** Resolved background and the ink used to draw the pattern for one appearance. */
data class WallpaperTone(
    val paper: Color,
    val ink: Color,
    val matrix: FloatArray?,
    val opacity: Float = 0.42f,
)
