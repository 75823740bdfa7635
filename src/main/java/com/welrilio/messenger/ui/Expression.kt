/*
 * Holds one expression: a region of a shared sheet bitmap, addressed in text by its pack-and-id
 * token.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.ImageBitmap

data class Expression(
    val pack: String,
    val id: String,
    val fallback: String,
    val image: ImageBitmap,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val sticker: Boolean = false,
) { val token: String get() = ":shumim:$pack:$id:" }
