/*
 * Renders one cell of the recently used row from a list of string keys. Each key is looked up as
 * an expression first, then as a sticker in the currently loaded sticker catalog, and a key
 * matching neither draws nothing. Click handlers and preview callbacks are remembered per cell and
 * are handed the shared recent list, preferences and preview state, so every cell acts on the same
 * state.
 */
package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.stickers.StickerCatalog

/**
 * Item content for a lazy list; index must lie within items, or the lookup throws.
 */
internal class RecentExpressionItem(
    private val items: List<String>,
    private val catalog: ExpressionCatalog,
    private val prefs: SharedPreferences,
    private val insert: (Expression) -> Unit,
    private val recent: MutableState<List<String>>,
    private val stickers: State<StickerCatalog?>,
    private val sendSticker: (Sticker) -> Unit,
    private val preview: MutableState<StickerPreview?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val key = items[index]
        val expression = catalog.item(key)
        // A key found in the expression catalog wins; only otherwise is it tried as a sticker.
        if (expression != null) {
            val sendExpression = remember(prefs, insert, expression) { ChooseExpressionClick(expression, insert, prefs, recent) }
            // Size and clickable come before padding, so the whole 48dp box takes clicks while the
            // image is inset by 4dp.
            Box(
                Modifier.size(48.dp)
                    .clickable(onClick = sendExpression)
                    .padding(4.dp)
                    .testTag("recent-${expression.pack}-${expression.id}"),
                contentAlignment = Alignment.TopStart,
            ) { ExpressionImage(expression, Modifier.fillMaxSize()) }
        } else {
            // Recent keys that are not expressions refer to stickers as "sticker:<id>"
            val sticker = stickers.value?.item(key.removePrefix("sticker:"))
            // Nothing is drawn when the sticker catalog is still null or has no such id;
            // removePrefix leaves unprefixed keys unchanged, so both "abc" and "sticker:abc" look
            // up abc.
            if (sticker != null) {
                val sendRecentSticker = remember(prefs, sendSticker, sticker) { ChooseStickerClick(sticker, sendSticker, preview, prefs, recent) }
                val recentPreview = remember(sticker) { stickerPreviewChange(sticker, preview) }
                val clearRecentPreview = remember(sticker) { stickerPreviewDismiss(sticker, preview) }
                StickerTile(sticker, Modifier.size(48.dp).testTag("recent-sticker-${sticker.id}"), sendRecentSticker, recentPreview, clearRecentPreview)
            }
        }
    }
}

// Long press opens the preview; accessible is true when touch exploration is on.
internal fun stickerPreviewChange(sticker: Sticker, preview: MutableState<StickerPreview?>): (Boolean) -> Unit =
    { accessible -> preview.value = StickerPreview(sticker, accessible) }

/**
 * Returns a callback that sets preview to null, closing whatever preview is open.
 */
internal fun stickerPreviewDismiss(sticker: Sticker, preview: MutableState<StickerPreview?>): () -> Unit =
    { preview.value = null }
