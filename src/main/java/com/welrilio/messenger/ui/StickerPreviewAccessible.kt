/*
 * Sets the preview to this sticker with the given accessible flag; only a false flag lets
 * ClearStickerPreview reset it later.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.stickers.Sticker

private class StickerPreviewAccessible(
    private val item: Sticker,
    private val previewState: MutableState<StickerPreview?>,
) : (Boolean) -> Unit {
    override fun invoke(accessible: Boolean) {
        previewState.value = StickerPreview(item, accessible)
    }
}
