/*
 * Holds one stored composable that draws the Back kind of NumberSymbol at 24 dp.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsShumNumberArtwork {
  internal val backSymbol: @Composable (() -> Unit) = @Composable {
    // NumberSymbol has no description parameter here, so the semantics modifier attaches the
    // content description that accessibility services announce, using the Russian word for back.
    NumberSymbol(NumberSymbolKind.Back, Modifier.size(24.dp).semantics {
        contentDescription = uiText(R.string.copy_1a9fb1f3cf8e, "Назад")
    })
  }
}
