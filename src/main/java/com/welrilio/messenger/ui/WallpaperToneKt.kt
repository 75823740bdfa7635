/*
 * Works out the paper color, pattern ink, color matrix and opacity for drawing a chat wallpaper.
 * wallpaperTone picks the ink and a source luminance range from the appearance, the choice and the
 * preview flag. wallpaperLuminanceMatrix then turns these into a 4x5 color matrix that maps
 * pattern luminance onto a gradient from ink to paper. SPACE, FOREST and PARTY get a raised black
 * point and higher opacity, while preview mode uses full opacity.
 */
@file:JvmName("WallpaperToneKt")

package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color

fun wallpaperTone(
    appearance: ChatAppearance,
    choice: ChatWallpaperChoice,
    preview: Boolean = false,
): WallpaperTone {
    val palette = appearance.palette
    val paper = palette.background
    val vividPattern =
        choice == ChatWallpaperChoice.SPACE ||
            choice == ChatWallpaperChoice.FOREST ||
            choice == ChatWallpaperChoice.PARTY
    val richInk = if (
        !preview &&
        !vividPattern &&
        choice != ChatWallpaperChoice.CORGI &&
        appearance.canonical == ChatAppearance.GRAPHITE_PAPER
    ) {
        Color(0xFF80738E)
    } else {
        palette.incomingText
    }
    // Non-CORGI previews map source luminance 70..205, vivid patterns map 45..255, and everything
    // else maps the full 0..255.
    val matrix = wallpaperLuminanceMatrix(
        floatArrayOf(richInk.red, richInk.green, richInk.blue),
        floatArrayOf(paper.red, paper.green, paper.blue),
        if (preview && choice != ChatWallpaperChoice.CORGI) 70f else if (vividPattern) 45f else 0f,
        if (preview && choice != ChatWallpaperChoice.CORGI) 205f else 255f,
    )
    val opacity = when {
        preview -> 1f
        vividPattern -> 0.50f
        else -> 0.42f
    }
    return WallpaperTone(paper, richInk, matrix, opacity)
}

/**
 * Color matrix that maps source luminance onto a gradient from ink (at sourceBlack)
 * to paper (at sourceWhite). The source alpha is kept unchanged.
 */
internal fun wallpaperLuminanceMatrix(
    ink: FloatArray,
    paper: FloatArray,
    sourceBlack: Float = 0f,
    sourceWhite: Float = 255f,
): FloatArray {
    require(ink.size == 3 && paper.size == 3)
    require(sourceBlack >= 0f && sourceWhite <= 255f && sourceBlack < sourceWhite)
    // Example: sourceBlack 70 and sourceWhite 205 give a gain of 255/135, about 1.89, which
    // stretches that band to the full output range.
    val gain = 255f / (sourceWhite - sourceBlack)
    return FloatArray(20).also { matrix ->
        for (channel in 0 until 3) {
            val delta = paper[channel] - ink[channel]
            val offset = channel * 5
            matrix[offset] = 0.2126f * delta * gain
            matrix[offset + 1] = 0.7152f * delta * gain
            matrix[offset + 2] = 0.0722f * delta * gain
            // The output is ink*255 + delta*gain*(L - sourceBlack), so luminance sourceBlack
            // yields ink and luminance sourceWhite yields paper, both on the 0..255 scale.
            matrix[offset + 4] = ink[channel] * 255f - delta * sourceBlack * gain
        }
        // Alpha row: output alpha equals source alpha, and every other alpha coefficient stays
        // zero.
        matrix[18] = 1f
    }
}
