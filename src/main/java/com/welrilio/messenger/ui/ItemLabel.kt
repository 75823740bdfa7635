/*
 * Draws one string as a single-line Text within a Row, cutting any overflow with an ellipsis.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class ItemLabel(private val item: String) {
    @Composable
    fun RowScope.Label() = Text(item, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
