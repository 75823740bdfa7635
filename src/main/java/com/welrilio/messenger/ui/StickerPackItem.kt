/*
 * Renders one tab in the sticker pack strip and highlights the tab whose id matches the pack
 * currently shown. Tapping a tab runs a remembered action that writes "sticker:<id>" into the
 * shared selected state and, when preferences are given, stores the same value under
 * SELECTED_PACK_KEY. Highlight and selection state are separate: the tab's look follows
 * stickerPack, while a click only changes selected.
 */
package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.stickers.StickerPack

/**
 * Item content for a lazy list; index must lie within items, or the lookup throws.
 */
class StickerPackItem(
    private val items: List<StickerPack>,
    private val stickerPack: StickerPack?,
    private val palette: ChatPalette,
    private val selected: MutableState<String>,
    private val prefs: SharedPreferences?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pack = items[index]
        // Active when the current pack has the same id; a null current pack leaves every tab
        // inactive.
        val active = stickerPack?.id == pack.id
        // Active tabs get a 12% alpha accent fill and report selected to accessibility; the
        // semantics lambda is keyed on active so it updates. Padding comes last, so background and
        // click area fill 48dp. The pack needs at least one sticker, because first() throws on an
        // empty list.
        Box(
            Modifier.size(48.dp)
                .background(if (active) palette.accent.copy(alpha = 0.12f) else Color.Transparent, RoundedCornerShape(12.dp))
                .clickable(onClick = remember(selected, pack, prefs) { stickerPackClickAction(pack, prefs, selected) })
                .semantics(mergeDescendants = false, properties = remember<SemanticsPropertyReceiver.() -> Unit>(pack, active) { { this.selected = active } })
                .testTag("sticker-pack-${pack.id}")
                .padding(4.dp),
            contentAlignment = Alignment.TopStart,
        ) { StickerImage(pack.items.first(), Modifier.fillMaxSize()) }
    }
}

// Shows the pack's stickers and stores the choice under the panel's pack key, as "sticker:<id>".
internal fun stickerPackClickAction(pack: StickerPack, prefs: SharedPreferences?, selected: MutableState<String>): () -> Unit = {
    selected.value = "sticker:${pack.id}"
    prefs?.edit()?.putString(SELECTED_PACK_KEY, selected.value)?.apply()
}
