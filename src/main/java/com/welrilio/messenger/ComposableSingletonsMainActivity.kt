/*
 * Defines two reusable composable lambdas, each showing one text looked up through uiText.
 */
package com.welrilio.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welrilio.messenger.i18n.uiText

/**
 * The RowScope receiver matches the content slot type of Material buttons.
 */
internal val gotItButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = uiText(R.string.copy_e2ce86b38fd5, "Понятно")) }

internal val dialogNotOpenedText: @Composable () -> Unit = { Text(text = uiText(R.string.copy_c5f2ae49d382, "Диалог не открылся")) }
