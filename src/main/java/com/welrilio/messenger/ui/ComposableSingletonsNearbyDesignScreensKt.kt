/*
 * Holds fixed composable blocks shared by the nearby screens: a 24dp back symbol and two
 * column-scoped messages shown when there are no chats or no pending transfers. Both messages use
 * the same 18dp padding.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

object `ComposableSingletons$NearbyDesignScreensKt` {
internal val `lambda$-230488199` : @Composable () -> Unit = { NumberSymbol(kind = NumberSymbolKind.Back, modifier = Modifier.size(24.dp)) }

internal val `lambda$-1905428269` : @Composable ColumnScope.() -> Unit = { androidx.compose.material3.Text(text = uiText(R.string.copy_1c60ceee3b3b, "Пока нет доступных личных чатов. Встречаться с помощниками можно и без них."), modifier = Modifier.padding(18.dp)) }

internal val `lambda$556057680` : @Composable ColumnScope.() -> Unit = { androidx.compose.material3.Text(text = uiText(R.string.copy_dd50af77cc4a, "Сейчас здесь нет ожидающих передач."), modifier = Modifier.padding(18.dp)) }
}
