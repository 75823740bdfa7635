package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.socialErrorText
import com.welrilio.messenger.data.socialOperationText
import com.welrilio.messenger.i18n.uiText
import org.json.JSONObject

/** A queued or failed action on a contact, kept under the peer's device id. */
internal typealias TrustedContactOperationState = SocialOperation

/** What this phone knows of a contact, kept under the peer's device id. */
internal typealias TrustContactSnapshot = PersonalContact

/** The line a chat row shows for its contact: an action queued or failed, or a request waiting. */
internal data class ContactFeedback(val text: String, val failed: Boolean)

/** The operations that name a peer, under that peer; a later one replaces an earlier one. */
internal fun contactOperations(operations: List<SocialOperation>): Map<String, TrustedContactOperationState> =
    operations.mapNotNull { operation -> JSONObject(operation.command).optString("peerDeviceId").takeIf { it.isNotEmpty() }?.let { it to operation } }.toMap()

/** An action on the peer comes first (its reason when it failed), then a request still waiting for an answer. */
internal fun contactFeedback(
    own: String,
    operations: State<Map<String, TrustedContactOperationState>>,
    connections: State<Map<String, ConnectionState>>,
    contacts: State<Map<String, TrustContactSnapshot>>,
    peer: String?,
): ContactFeedback? {
    if (peer == null) return null
    operations.value[peer]?.let { operation ->
        return operation.error?.let { ContactFeedback(socialErrorText(it), true) }
            ?: ContactFeedback(socialOperationText(operation.command, connections.value[peer] == ConnectionState.ONLINE), false)
    }
    val contact = contacts.value[peer]?.takeIf { it.status == "pending" } ?: return null
    return ContactFeedback(
        if (contact.requestedBy == own) uiText(R.string.copy_85663c7ba150, "Запрос отправлен")
        else uiText(R.string.copy_ab5da1d534a1, "Тебя зовут в «Свои»"),
        false,
    )
}

/** A contact or group action in the chat list: what it does while queued, or why it failed, with a dismiss. */
@Composable
internal fun SocialOperationRow(operation: SocialOperation, online: Boolean, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("social-operation-${operation.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (operation.error == null) {
            Text(socialOperationText(operation.command, online), Modifier.weight(1f), color = ModernChats.inkSecondary, style = ModernChats.typography.bodyMedium)
        } else {
            Text(socialErrorText(operation.error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = ModernChats.typography.bodyMedium)
            ShumSettingsButton(onDismiss, Modifier.testTag("dismiss-operation-${operation.id}"), secondary = true) {
                Text(uiText(R.string.copy_e2ce86b38fd5, "Понятно"))
            }
        }
    }
}
