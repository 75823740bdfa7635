/*
 * Holds fixed composable content blocks for the music equalizer sheet as shared values, so each
 * lambda is built once and reused rather than rebuilt on each recomposition. Every text label
 * passes a string resource id plus an inline Russian default to uiText.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

object `ComposableSingletons$MusicEqualizerSheetKt` {
/**
 * The bare "×" glyph means nothing to a screen reader, so the semantics modifier gives it a spoken
 * description taken from the close-equalizer string.
 */
internal val `lambda$-1218832903` : @Composable () -> Unit = { androidx.compose.material3.Text(text = "×", modifier = androidx.compose.ui.Modifier.semantics { contentDescription = uiText(R.string.music_eq_close, "Закрыть эквалайзер") }, style = MaterialTheme.typography.headlineSmall) }

internal val `lambda$1937891978` : @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(text = uiText(R.string.music_eq_reset_flat, "Сбросить")) }

/**
 * The RowScope receiver lets this run as the content of a row-based slot. The icon's
 * contentDescription is null because the text beside it already labels the slot, and the 8dp
 * spacer keeps the 22dp icon off the text.
 */
internal val `lambda$625642549` : @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = ShumotekaIcons.plus,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(22.dp),
        )
        Spacer(androidx.compose.ui.Modifier.width(8.dp))
        androidx.compose.material3.Text(text = uiText(R.string.music_eq_save, "Сохранить пресет"))
    }

internal val `lambda$1798790677` : @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(text = uiText(R.string.copy_b4d30cae5289, "Сохранить")) }

internal val `lambda$430330067` : @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(text = uiText(R.string.copy_8fbe9b75cbdf, "Отмена")) }

/**
 * Uses the same save-preset string as the icon row above, but with no receiver and no icon.
 */
internal val `lambda$501920013` : @Composable () -> Unit = { androidx.compose.material3.Text(text = uiText(R.string.music_eq_save, "Сохранить пресет")) }

internal val `lambda$948423132` : @Composable () -> Unit = { androidx.compose.material3.Text(text = uiText(R.string.music_eq_name, "Название пресета")) }
}
