/*
 * Pairs decoded frames with an ordered list of frame-index and duration steps.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.ImageBitmap

internal data class PickerAnimation(
    val frames: List<ImageBitmap>,
    val sequence: List<Pair<Int, Long>>,
)
