/*
 * Lays out one member row inside a column: a clickable avatar, the name with a suffix when the row
 * is the viewer's own device, the role label, and an overflow button. Tapping the avatar or the
 * name column calls onProfile. The button only sets the shared expanded flag to true, and whoever
 * observes that state shows the menu. The button's accessibility text comes from memberSemantics,
 * and its test tag carries the member's deviceId.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

@Composable
internal fun ColumnScope.MemberRowContent(
    member: Participant,
    own: String,
    expanded: MutableState<Boolean>,
    onProfile: (Participant) -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonAvatar(
            member,
            Modifier.size(48.dp).clickable {
                onProfile(member)
            }
        )
        Column(
            Modifier.weight(1f).clickable {
                onProfile(member)
            },
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                member.displayName + if (member.deviceId == own) {
                    uiText(R.string.copy_41b2417d8f85, " \u00b7 \u0442\u044b")
                } else {
                    ""
                },
                style = MaterialTheme.typography.titleMedium
            )
            GroupRoleLabel(member.role)
        }
        IconButton(
            onClick = { expanded.value = true },
            modifier = Modifier.semantics(properties = memberSemantics(member))
                .testTag("member-actions-${member.deviceId}")
        ) {
            // The icon has no description of its own because the button's semantics already supply
            // one.
            Icon(Icons.Default.MoreVert, null)
        }
    }
}
