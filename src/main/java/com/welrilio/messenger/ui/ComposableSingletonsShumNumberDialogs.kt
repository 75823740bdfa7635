/*
 * Holds stored dialog composables: button labels with a RowScope receiver, for use inside a Row
 * such as a button's content, and one plain text line. Most labels get their text from uiText with
 * a resource id and Russian text.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsShumNumberDialogs {
  internal val okButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = uiText(R.string.copy_e2ce86b38fd5, "Понятно"))
  }

  internal val retryButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = uiText(R.string.copy_5189135a6110, "Повторить"))
  }

  internal val closeButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = uiText(R.string.copy_a7a4033657e8, "Закрыть"))
  }

  /**
   * The number is a literal given straight to Text, so unlike the other labels it never goes
   * through uiText.
   */
  internal val phoneNumber: @Composable (() -> Unit) = @Composable {
    Text(text = "043 782 901")
  }

  /**
   * Uses the same resource id and text as okButton, just as closeButtonAlt matches closeButton.
   */
  internal val okButtonAlt: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = uiText(R.string.copy_e2ce86b38fd5, "Понятно"))
  }

  internal val closeButtonAlt: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = uiText(R.string.copy_a7a4033657e8, "Закрыть"))
  }
}
