/*
 * Draw callback that draws a captured content scope's content, ignoring its own scope.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class DrawContentRecordAction(
    private val scope: ContentDrawScope,
) : (DrawScope) -> Unit {
    override fun invoke(recordScope: DrawScope) {
        // Content is drawn through the captured scope, not recordScope.
        scope.drawContent()
    }
}
