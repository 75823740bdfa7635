/*
 * Holds fixed composable lambdas for the text style sheet: a sample artwork, a close glyph and
 * three labels. Each label's string comes from uiText, given a resource id and a literal default.
 */
@file:Suppress("NonSkippableComposable", "NonSkippableComposableExpression")

package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsTextStyleSheetKt {
    /**
     * Padding is applied before size, so the slot takes 42dp plus 4dp on each side, 50dp square in
     * all, while the artwork draws within the inner 42dp.
     */
    val `sampleArtwork`: @Composable () -> Unit = @Composable {
        TextStyleArtwork(style = "poetic", modifier = Modifier
    .padding(4.dp)
    .size(42.dp))
    }

    /**
     * The glyph is a plain literal and is not looked up through uiText.
     */
    val `closeSymbol`: @Composable () -> Unit = @Composable {
        Text(text = "×", style = MaterialTheme.typography.headlineMedium)
    }

    val `undoText`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = uiText(R.string.text_style_undo, "Вернуть исходный"))
    }

    val `applyText`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = uiText(R.string.text_style_apply, "Ок"))
    }

    val `customEditText`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = uiText(R.string.text_style_custom_edit, "Изменить"))
    }
}
