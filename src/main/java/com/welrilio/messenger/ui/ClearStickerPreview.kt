/*
 * Dismisses the preview state for one captured sticker.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.stickers.Sticker

private class ClearStickerPreview(
    private val item: Sticker,
    private val previewState: MutableState<StickerPreview?>,
) : () -> Unit {
    override fun invoke() {
        // A null preview, another sticker's preview or an accessible one is left as it is.
        if (previewState.value?.sticker == item && previewState.value?.accessible == false) previewState.value = null
    }
}
