package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyRelayPanel

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The callback gets the item id before setDialogSelection is called with null.
 */
private fun onItemClicked(block: (String) -> Unit, it: NearbyRelayPanel.Item, openDialog: MutableState<String?>) { block(it.id); setDialogSelection(openDialog, null) }


@Composable
private fun NearbyHero(title: String, text: String, active: Boolean, status: String?, busy: Boolean) {
    Surface(
        shape = RoundedCornerShape(21.dp, 17.dp, 21.dp, 16.dp),
        color = numberBlue,
        contentColor = numberInk,
        border = BorderStroke(1.5.dp, numberInk),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Decorative icon; a null description leaves screen readers on the title text.
                Icon(
                    painterResource(R.drawable.ic_nearby_notification),
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                )
                // The weight gives the text column the width left after the 46.dp icon, so a long
                // title wraps instead of overflowing the row.
                Column(Modifier.weight(1f)) {
                    // The on/off label appears whenever status is non-null, even if blank; its
                    // wording follows active, not the status text.
                    status?.let {
                        Text(
                            if (active) uiText(R.string.copy_75ac555c7913, "Связь рядом включена")
                            else uiText(R.string.copy_8b570367cc2d, "Поиск выключен"),
                            color = SettingsGreen,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
            }
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // Skip the status line when it only repeats the "search off" label shown above.
            val displayedStatus = status?.takeIf {
                // Must use the same string and fallback as the "off" label above, or the repeat
                // check stops matching. A blank status is always hidden; when active, any
                // non-blank status is shown.
                it.isNotBlank() && (active || it != uiText(R.string.copy_8b570367cc2d, "Поиск выключен"))
            }
            if (displayedStatus != null) {
                Text(
                    displayedStatus,
                    modifier = Modifier.testTag(NearbyTag.Status),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (busy) {
                SignalTapeProgress(Modifier.fillMaxWidth())
            }
        }
    }
}

private object NearbyTag {
    const val Status = "nearby-status"
}
