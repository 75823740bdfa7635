/*
 * Holds one stored composable that draws the ShumIcons Close icon at 22 dp.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsShumPanels {
  internal val closeIcon: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = ShumIcons.Close,
      contentDescription = uiText(R.string.copy_a7a4033657e8, "Закрыть"),
      modifier = Modifier.size(22.dp),
    )
  }
}
