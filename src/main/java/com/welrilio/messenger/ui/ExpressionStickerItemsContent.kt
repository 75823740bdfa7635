package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welrilio.messenger.stickers.Sticker

/**
 * Draws one sticker tile per grid cell, reading the sticker by index from items.
 */
class ExpressionStickerItemsContent(private val items: List<Sticker>, private val prefs: SharedPreferences, private val sendSticker: Function1<Sticker, Unit>, private val preview: MutableState<Sticker?>, private val recent: MutableState<String>) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, it: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Compose change bits for the scope and index arguments
        var dirty = changed
        // Bits 6 unset means the caller has no stability info for scope; 4 marks it changed and 2
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The same rule applies to the index in bits 0x30: 32 means changed and 16 means
        // unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(it)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146; bit 1 forces it to run.
        // Otherwise skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            // The index comes from the grid, so it must lie within items or the lookup throws.
            val sticker = this.items[it]
            composer.startReplaceGroup(-458092633)
            sourceInformation(composer, "CN(item)*372@24200L23,372@24225L38,373@24285L80,371@24106L260:ExpressionPanel.kt#qcnxa")

            sourceInformationMarkerStart(composer, 1924888239, "CC(remember):ExpressionPanel.kt#9igjgp")
            // The send lambda captures prefs, sendSticker and sticker, so any change to them
            // rebuilds it. Otherwise the same instance is reused, and StickerTile does not see a
            // new callback.
            val sendChanged = composer.changedInstance(prefs) or composer.changed(sendSticker) or composer.changed(sticker)
            var onSend = composer.rememberedValue()
            if (sendChanged || onSend === Composer.Empty) {
                // ExpressionPanelSend gets preview and recent as state holders, so the values it
                // writes there are visible to the panel.
                onSend = { ExpressionPanelSend(sticker, sendSticker, preview, prefs, recent) }
                composer.updateRememberedValue(onSend)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1924889054, "CC(remember):ExpressionPanel.kt#9igjgp")
            // This lambda captures only sticker; preview is the same MutableState object across
            // calls.
            val previewChanged = composer.changed(sticker)
            var onPreview = composer.rememberedValue()
            if (previewChanged || onPreview === Composer.Empty) {
                onPreview = { _: Any? -> preview.value = sticker }
                composer.updateRememberedValue(onPreview)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1924891016, "CC(remember):ExpressionPanel.kt#9igjgp")
            // This lambda is keyed on sticker alone, like the preview lambda.
            val closeChanged = composer.changed(sticker)
            var onClose = composer.rememberedValue()
            if (closeChanged || onClose === Composer.Empty) {
                onClose = { preview.value = null }
                composer.updateRememberedValue(onClose)
            }
            sourceInformationMarkerEnd(composer)

            // rememberedValue returns Any?, so the stored lambdas are cast back to the parameter
            // types StickerTile expects.
            @Suppress("UNCHECKED_CAST")
            StickerTile(
                sticker,
                Modifier.aspectRatio(1.0f).testTag("sticker-${sticker.id}"),
                onSend as () -> Unit,
                onPreview as (Any?) -> Unit,
                onClose as () -> Unit,
                composer,
                0
            )
            // This ends the group opened with startReplaceGroup above; the two calls must stay
            // paired on every path that runs the body.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
