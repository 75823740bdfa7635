package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welrilio.messenger.stickers.Sticker

/**
 * Draws one sticker tile per grid cell, reading the sticker by index from items.
 */
internal class ExpressionStickerItemsContent(private val items: List<Sticker>, private val prefs: SharedPreferences, private val sendSticker: Function1<Sticker, Unit>, private val preview: MutableState<StickerPreview?>, private val recent: MutableState<List<String>>) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, it: Int) {
        // The index comes from the grid, so it must lie within items or the lookup throws.
        val sticker = this.items[it]
        // The send lambda captures prefs, sendSticker and sticker, so any change to them
        // rebuilds it. Otherwise the same instance is reused, and StickerTile does not see a
        // new callback.
        // ChooseStickerClick gets preview and recent as state holders, so the values it
        // writes there are visible to the panel.
        val onSend = remember(prefs, sendSticker, sticker) { ChooseStickerClick(sticker, sendSticker, preview, prefs, recent) }
        // This lambda captures only sticker; preview is the same MutableState object across
        // calls.
        val onPreview = remember(sticker) { stickerPreviewChange(sticker, preview) }
        // This lambda is keyed on sticker alone, like the preview lambda.
        val onClose = remember(sticker) { stickerPreviewDismiss(sticker, preview) }
        StickerTile(
            sticker,
            Modifier.aspectRatio(1.0f).testTag("sticker-${sticker.id}"),
            onSend,
            onPreview,
            onClose
        )
    }
}
