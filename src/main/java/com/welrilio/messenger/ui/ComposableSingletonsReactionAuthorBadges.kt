/*
 * Holds one stored composable, run inside a Row through its RowScope receiver, that shows the
 * Close label text obtained from uiText.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsReactionAuthorBadges {
  internal val closeText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = uiText(R.string.copy_a7a4033657e8, "Закрыть"))
  }
}
