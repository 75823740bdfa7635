/*
 * Tap variant that drops the preview of one captured sticker.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.stickers.Sticker

private class ClearStickerPreviewTap(
    private val item: Sticker,
    private val previewState: MutableState<StickerPreview?>,
) : () -> Unit {
    override fun invoke() {
        // Only a non-accessible preview of this exact sticker is reset to null.
        if (previewState.value?.sticker == item && previewState.value?.accessible == false) previewState.value = null
    }
}
