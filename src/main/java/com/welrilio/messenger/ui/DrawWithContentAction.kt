/*
 * Records a composable's drawn content into the frame's graphics layer, then draws that layer in
 * its place.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.drawLayer

internal class DrawWithContentAction(
    private val recorded: MessageDisintegration.Frame,
) : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        // The content scope is the receiver that record draws through.
        with(drawWithContent) {
            recorded.layer.record(
                block = DrawContentRecordAction(drawWithContent),
            )
        }
        // Must follow record, so the layer shows this pass's content.
        drawWithContent.drawLayer(recorded.layer)
    }
}
