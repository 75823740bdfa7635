/*
 * Holds one stored composable that draws the profile Edit icon at a fixed 22 dp size.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsSettingsKitCards {
  internal val editIcon: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = ProfileIcons.Edit,
      contentDescription = uiText(R.string.copy_02e4f11754bc, "Изменить имя"),
      modifier = Modifier.size(22.dp),
    )
  }
}
