package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText

// Content of the group roles dialog: current rights, role descriptions and a confirm button.
@Composable
internal fun ColumnScope.GroupRoleBlueCard(
    conversation: SocialConversation,
    onConfirm: () -> Unit,
) {
    // The ColumnScope receiver places the card, heading, role list and button directly into the
    // caller's column, so the caller's arrangement spaces them.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = numberBlue,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = uiText(R.string.copy_cae5d14f2872, "Твои права сейчас"),
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = groupAccessSummary(conversation),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("group-current-rights"),
            )
        }
    }
    Text(
        text = uiText(R.string.copy_245ded5da4c2, "Как устроены роли в открытой группе"),
        style = MaterialTheme.typography.titleSmall,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.testTag("group-roles-list"),
    ) {
        // This order sets the display order. The same keys go to GroupRoleLabel and
        // groupRoleDescription and are matched in groupRoleIcon.
        listOf("owner", "admin", "member").forEach { role ->
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                GroupRoleLabel(role)
                Text(
                    text = groupRoleDescription(role),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SettingsMuted,
                )
            }
        }
        // This note sits inside the tagged list column, so it gets the same 16dp spacing as the
        // role entries.
        Text(
            text = uiText(R.string.copy_6bfa4e7de46e, "Владелец shumIM не получает прав в чужих группах."),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    ShumButton(uiText(R.string.copy_e2ce86b38fd5, "Понятно"), onConfirm)
}

/**
 * Any role other than "owner" or "admin", including an unknown string, gets the person icon.
 */
private fun groupRoleIcon(role: String): ImageVector = when (role) {
    "owner" -> ShumIcons.Crown
    "admin" -> ShumIcons.Shield
    else -> ShumIcons.Person
}
