/*
 * Holds one composable lambda, built once, that shows the cancel label in a RowScope slot by
 * passing uiText a string resource and a literal string.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsAvatarPickerKt {
  @JvmField
  internal val cancelLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(uiText(R.string.copy_8fbe9b75cbdf, "Отмена")) }
}
