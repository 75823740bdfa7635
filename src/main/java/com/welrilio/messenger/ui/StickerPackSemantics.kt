/*
 * Semantics block for one sticker pack that gives accessibility services the pack's display title
 * as its description and marks it selected only when active is true.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import com.welrilio.messenger.stickers.StickerPack
import com.welrilio.messenger.stickers.displayTitle

private class StickerPackSemantics(
    private val p: StickerPack,
    private val active: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = p.displayTitle
        semantics.selected = active
    }
}
