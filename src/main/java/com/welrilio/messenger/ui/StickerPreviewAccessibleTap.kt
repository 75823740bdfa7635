/*
 * Tap variant that replaces any current preview with this sticker and the accessible flag it is
 * called with.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.stickers.Sticker

private class StickerPreviewAccessibleTap(
    private val item: Sticker,
    private val previewState: MutableState<StickerPreview?>,
) : (Boolean) -> Unit {
    override fun invoke(accessible: Boolean) {
        previewState.value = StickerPreview(item, accessible)
    }
}
