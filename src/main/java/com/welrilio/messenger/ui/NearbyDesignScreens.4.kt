package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

// Part of the Nearby screen's composables: the options card with its relay and
// strangers switches, and the reusable switch row with icon, title and subtitle.

@Composable
private fun NearbyOptions(
    relay: Boolean?,
    changeRelay: (Boolean) -> Unit,
    strangers: Boolean?,
    changeStrangers: (Boolean) -> Unit,
    busy: Boolean,
) {
    // A null value hides that option, and when both are null no empty card is drawn.
    if (relay == null && strangers == null) return
    SettingsCard {
        relay?.let {
            NearbySwitch(
                uiText(R.string.copy_10cfe09bd01b, "Эстафета сообщений"),
                uiText(R.string.copy_e39d496acf37, "Передавать свои, помогать другим"),
                ShumIcons.Network,
                it, changeRelay, !busy, "nearby-relay",
            )
        }
        // The divider is drawn whenever strangers is shown, even if relay is null, in which case
        // it sits at the top of the card.
        strangers?.let {
            HorizontalDivider(color = numberInk.copy(alpha = .15f))
            // The strangers switch is enabled only when not busy and relay is known to be true, so
            // a null or false relay leaves it shown but disabled.
            NearbySwitch(
                uiText(R.string.copy_b7549ffa3f5a, "Незнакомые помощники"),
                uiText(R.string.copy_aa8ce3d723fc, "Не только люди из «Своих»"),
                ShumIcons.Person,
                it, changeStrangers, !busy && relay == true, "nearby-strangers",
            )
        }
    }
}

@Composable
private fun NearbySwitch(
    title: String,
    subtitle: String,
    icon: ImageVector,
    checked: Boolean,
    change: (Boolean) -> Unit,
    enabled: Boolean,
    tag: String,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null content description marks the icon as decorative.
        Icon(icon, null, Modifier.size(24.dp))
        // The weight gives the text column the leftover width, so the switch stays at the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = change,
            enabled = enabled,
            modifier = Modifier.testTag(tag),
        )
    }
}
