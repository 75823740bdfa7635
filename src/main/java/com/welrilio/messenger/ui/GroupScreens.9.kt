package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.util.Locale
import org.json.JSONObject

@Composable
private fun GroupRoleLabel(role: String, prefix: String = "") {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only, since the text beside it names the role.
        Icon(
            imageVector = groupRoleIcon(role),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SettingsGreen,
        )
        // With a prefix the role reads as part of one phrase, so it is lowercased; Locale.ROOT
        // keeps the device locale's case rules out of it.
        Text(
            prefix + if (prefix.isEmpty()) groupRoleLabel(role) else groupRoleLabel(role).lowercase(Locale.ROOT),
            color = SettingsGreen,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Confirmation dialog for a group command; the title, icon and button style all come from the
 * command's "kind" and "action" fields.
 */
@Composable
fun GroupCommandConfirmation(
    label: String,
    command: JSONObject,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Deleting the chat takes precedence over any group action in the command.
    val critical = command.optString("kind") in setOf("delete", "local_delete")
    // An action missing from this list, including an absent "action" key, falls back to the
    // generic title and group icon.
    val (title, icon) = when {
        critical -> uiText(R.string.copy_0aabf131bca2, "Удалить чат у себя?") to ShumIcons.Trash
        else -> when (command.optString("action")) {
            "remove" -> uiText(R.string.copy_d3d06f0064c5, "Удалить участника?") to ShumIcons.Remove
            "add" -> uiText(R.string.copy_c69b2f5d9c1c, "Добавить участника?") to ShumIcons.Add
            "role" -> uiText(R.string.copy_ee45e091954b, "Изменить роль?") to ShumIcons.Shield
            "transfer" -> uiText(R.string.copy_29c9f651eeda, "Передать владение?") to ShumIcons.Crown
            "leave" -> uiText(R.string.copy_5ce49d01fe7d, "Выйти из группы?") to ProfileIcons.Logout
            "rename" -> uiText(R.string.copy_cd9d9a0277ec, "Новое название") to ProfileIcons.Edit
            "avatar" -> uiText(R.string.copy_bd0e3666909c, "Новый аватар") to ProfileIcons.Avatar
            "close" -> uiText(R.string.copy_38a0834ccac0, "Закрыть группу?") to ShumIcons.Block
            else -> uiText(R.string.copy_d1f1187b6c12, "Подтверди действие") to ShumIcons.Group
        }
    }
    ShumPanelDialog(title, onDismiss, icon, testTag = "group-confirmation") {
        Text(label)
        // Disabled while busy so the same command cannot be confirmed twice; remove, leave, close
        // and chat deletion get destructive styling.
        ShumButton(
            if (critical) {
                uiText(R.string.copy_abac4685c644, "Удалить навсегда")
            } else {
                uiText(R.string.copy_27bca309f5f8, "Подтвердить")
            },
            onConfirm,
            icon,
            enabled = !busy,
            destructive = critical || command.optString("action") in setOf("remove", "leave", "close"),
            testTag = "group-confirm",
        )
        // Cancel is never disabled, even while busy.
        ShumButton(uiText(R.string.copy_8fbe9b75cbdf, "Отмена"), onDismiss, secondary = true)
    }
}
