package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Draws one clickable emoji cell per grid index, padded by 4.dp inside a square box.
 */
class ExpressionEmojiItemsContent(private val items: List<Expression>, private val prefs: SharedPreferences, private val insert: Function1<Expression, Unit>, private val recent: MutableState<String>) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, it: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Compose change bits for the scope and index arguments
        var dirty = changed
        // Bits 6 unset means no stability info for scope; 4 marks it changed and 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(it)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146; otherwise skipToGroupEnd keeps
        // the previous output.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            val expression = this.items[it]
            composer.startReplaceGroup(2064569791)
            sourceInformation(composer, "CN(item)*377@24642L16,377@24603L182:ExpressionPanel.kt#qcnxa")
            val modifier = Modifier.aspectRatio(1.0f)

            sourceInformationMarkerStart(composer, -1457420546, "CC(remember):ExpressionPanel.kt#9igjgp")
            // The insert lambda captures prefs, insert and expression, so a change to any of them
            // rebuilds it. Otherwise the same click handler is reused.
            val insertChanged = composer.changedInstance(prefs) or composer.changed(insert) or composer.changedInstance(expression)
            var onInsert = composer.rememberedValue()
            if (insertChanged || onInsert === Composer.Empty) {
                onInsert = { ExpressionPanelEmoji(expression, insert, prefs, recent) }
                composer.updateRememberedValue(onInsert)
            }
            sourceInformationMarkerEnd(composer)

            // The remembered value is Any?, so it is cast back to a click callback.
            @Suppress("UNCHECKED_CAST")
            Box(
                modifier
                    .clickable(onClick = onInsert as () -> Unit)
                    .padding(4.dp)
                    .testTag("emoji-${expression.pack}-${expression.id}"),
                contentAlignment = Alignment.TopStart
            ) {
                // The image fills the padded box, so the clickable area is the whole square cell.
                ExpressionImage(expression, Modifier.fillMaxSize(), composer, 48, 0)
            }
            // This closes the replace group opened for this item; it must pair with
            // startReplaceGroup.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
