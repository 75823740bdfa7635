/*
 * Shows a full-screen dialog with the profile of one participant: avatar, name, presence,
 * relationship status, mood, a private note, shared chat materials, and the contact actions that
 * fit the current relationship. The relationship is worked out from `contact.status` ("accepted",
 * "pending" or anything else, including a null contact) together with `requestedBy` and whether
 * `peer.deviceId` equals `own`. Every action is passed up through `onCommand` with a command
 * string ("request", "accept" or "remove"), or through `onBlock`. Two local flags open the note
 * editor and the avatar preview, which are drawn outside the main dialog.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.ProfileMood
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

@Composable
fun ContactDialog(
    peer: Participant,
    contact: PersonalContact?,
    own: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onCommand: (String) -> Unit,
    onSaveNote: suspend (String) -> Unit,
    mood: ProfileMood?,
    onBlock: (() -> Unit)? = null,
    conversationId: String? = null,
    materialsRevision: Any? = null,
    showPresence: Boolean = false
) {
    // rememberSaveable keeps the note-editor flag across configuration changes, and the
    // `peer.deviceId` key resets it to false when the dialog switches to another participant.
    var showComment by rememberSaveable(peer.deviceId) { mutableStateOf(false) }
    // Plain remember, so the avatar-preview flag is lost when the activity is recreated; like the
    // note flag, it resets when `peer.deviceId` changes.
    var showAvatarPreview by remember(peer.deviceId) { mutableStateOf(false) }
    // The value is keyed by the mood's expiry and passed to `labelAt` below, so the mood label is
    // computed against it rather than read directly from the mood.
    val wallClock = rememberWallClock(mood?.expiresAtMillis)
    // `own` is compared with a device id, so it is expected to hold the viewer's own device id;
    // the same value is matched against `requestedBy` further down.
    val isSelf = peer.deviceId == own
    // A null contact makes this false, so every branch gated on isAccepted also implies that
    // `contact` is non-null.
    val isAccepted = contact?.status == "accepted"
    // Turning off the platform default width and `decorFitsSystemWindows` lets the dialog span the
    // whole screen and draw behind the system bars. The `safeDrawingPadding` on the column below
    // then keeps the content clear of those bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        AppSystemBars()
        Surface(modifier = Modifier.fillMaxSize(), color = AppAppearance.tokens.background) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .testTag("contact-dialog"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = uiText(R.string.common_back, "Назад")
                        )
                    }
                    Text(uiText(R.string.copy_8a272db26c10, "Собеседник"),
                        style = MaterialTheme.typography.titleLarge)
                }
                // `weight(1f)` gives this scrolling column the height left over below the header
                // row. Because `padding` comes after `verticalScroll`, the 16dp inset scrolls
                // along with the content.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Row(
                        Modifier,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The avatar is clickable only when `avatarId` is non-null, the same
                        // condition that guards the preview dialog at the end.
                        PersonAvatar(
                            peer,
                            Modifier
                                .size(112.dp)
                                .clickable(enabled = peer.avatarId != null) { showAvatarPreview = true }
                                .testTag("contact-avatar-preview")
                        )
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(
                                peer.displayName,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                            // Presence appears only when the caller enables it, the peer is
                            // active, the contact is accepted and it is someone else; all four
                            // must hold.
                            if (showPresence && peer.active && isAccepted && !isSelf) {
                                InternetPresenceLabel(peer.deviceId)
                            }
                            // The branches are checked in order, so "self" wins over everything
                            // and revoked access wins over any relationship. For example, an
                            // inactive accepted contact shows the revoked text, not the accepted
                            // one. A pending request uses the waiting text when `requestedBy ==
                            // own` and the incoming-request text otherwise.
                            val relationText = when {
                                isSelf -> uiText(R.string.copy_3748e09ef437, "Это ты")
                                !peer.active -> uiText(R.string.copy_9052b29e0ba0, "Доступ участника к shumIM отозван")
                                isAccepted -> uiText(R.string.copy_70e78d623ca3, "Вы свои")
                                contact?.status == "pending" && contact?.requestedBy == own ->
                                    uiText(R.string.copy_4007332d0a6a, "Ожидаем подтверждения")
                                contact?.status == "pending" -> uiText(R.string.copy_63b3787139e4, "Запрос в «Свои»")
                                else -> uiText(R.string.copy_8ce324a07e74, "Ещё не в «Своих»")
                            }
                            Text(relationText, color = SettingsMuted, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // Mood is shown only for active peers who are either the viewer or an accepted
                    // contact; a null mood or a null label skips the row.
                    val moodLabel = mood?.takeIf { peer.active && (isSelf || isAccepted) }?.labelAt(wallClock)
                    moodLabel?.let { label ->
                        Row(
                            Modifier,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                ProfileIcons.Mood,
                                contentDescription = uiText(R.string.copy_11a74fed7e78, "Настроение"),
                                modifier = Modifier.size(23.dp),
                                tint = SettingsGreen
                            )
                            Text(label, Modifier.weight(1f).testTag("contact-mood"), color = SettingsGreen)
                        }
                    }
                    if (isAccepted && !isSelf) {
                        SettingsCard {
                            // Tapping opens the note editor only while the peer is active and no
                            // action is running; `showComment` is read by the condition after the
                            // dialog.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = peer.active && !busy) { showComment = true }
                                    .testTag("edit-contact-note")
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    Text(
                                        uiText(R.string.contact_private_name, "Для тебя"),
                                        color = SettingsMuted,
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                    Text(
                                        contact!!.note.ifBlank { peer.displayName },
                                        Modifier.testTag("profile-contact-note"),
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Text(
                                        uiText(R.string.contact_private_name_hint, "Это имя видишь только ты"),
                                        color = SettingsMuted,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                Icon(ProfileIcons.Edit, null, Modifier.size(24.dp))
                            }
                        }
                    }
                    // Shared material previews appear only when a conversation id is passed in.
                    conversationId?.let { ChatMaterialPreviews(it, peer.displayName, materialsRevision, false) }
                    if (!isSelf) {
                        // "accepted" adds nothing here because its actions live in the card below.
                        // `else` also covers a null contact and any unknown status, and offers a
                        // request only to active peers.
                        when (contact?.status) {
                            "pending" -> {
                                // Accept is offered only for an incoming request (`requestedBy !=
                                // own`) and only while the peer is active.
                                if (contact?.requestedBy != own && peer.active) {
                                    ShumButton(
                                        uiText(R.string.copy_01755a27249d, "Принять в свои"),
                                        { onCommand("accept") },
                                        ShumIcons.Add,
                                        !busy,
                                        false,
                                        false,
                                        "contact-accept"
                                    )
                                }
                                // This button is shown whatever the peer's state. It sends
                                // "remove" in both cases; only the label changes, withdrawing the
                                // viewer's own request or declining an incoming one.
                                ShumButton(
                                    if (contact?.requestedBy == own) {
                                        uiText(R.string.copy_8510e1060530, "Отозвать запрос")
                                    } else {
                                        uiText(R.string.copy_ba23f1d6179d, "Отклонить запрос")
                                    },
                                    { onCommand("remove") },
                                    ShumIcons.Close,
                                    !busy,
                                    true,
                                    false,
                                    "contact-decline"
                                )
                            }
                            "accepted" -> {}
                            else -> {
                                if (peer.active) {
                                    Text(
                                        uiText(R.string.copy_6a9ef6b004cf, "Связь появится после взаимного подтверждения."),
                                        color = SettingsMuted,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    ShumButton(
                                        uiText(R.string.copy_ba678f943454, "Добавить в свои"),
                                        { onCommand("request") },
                                        ShumIcons.Add,
                                        !busy,
                                        false,
                                        false,
                                        "contact-request"
                                    )
                                }
                            }
                        }
                        // The card is drawn only if it will hold at least one row: the remove row
                        // for accepted contacts, the block row when `onBlock` is supplied, or
                        // both.
                        if (isAccepted || onBlock != null) {
                            SettingsCard {
                                if (isAccepted) {
                                    // Removing an accepted contact sends the same "remove" command
                                    // used for pending requests.
                                    ShumActionRow(
                                        uiText(R.string.copy_a60e0b8ff978, "Убрать из своих"),
                                        ShumIcons.Remove,
                                        { onCommand("remove") },
                                        uiText(R.string.copy_1ac2fff94b55, "История переписки сохранится"),
                                        !busy,
                                        true,
                                        "contact-remove"
                                    )
                                }
                                onBlock?.let {
                                    ShumActionRow(
                                        uiText(R.string.copy_d6abdb8b759e, "Заблокировать"),
                                        ShumIcons.Block,
                                        it,
                                        uiText(R.string.copy_b12527673b2a, "Прекратить связь и новые запросы"),
                                        !busy,
                                        true,
                                        "contact-block"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn as a sibling of the main dialog, not inside it. The condition rechecks `isAccepted`
    // and `peer.active`, so a flag left true after the status changes does not open the editor,
    // and `isAccepted` also keeps `contact!!` from being null. `onSaveNote` is passed through as a
    // suspend function for the editor to call.
    if (showComment && isAccepted && peer.active) {
        ContactNoteDialog(contact!!.note, { showComment = false }, onSaveNote)
    }
    // Rechecking `avatarId` keeps the preview closed if the avatar disappears while the flag is
    // still set.
    if (showAvatarPreview && peer.avatarId != null) {
        AvatarPreviewDialog(peer.avatarId, peer.displayName, { showAvatarPreview = false })
    }
}
