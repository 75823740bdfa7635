/*
 * Shows the devices taking part in the conversation, and lets the user preview avatars, open a
 * direct conversation or revoke another device. The participant list comes from the view model's
 * state flow and is refreshed once when the screen enters composition. Only active participants
 * are drawn, but the full list is still passed to canRevokeParticipant to decide which rows get a
 * delete button. Three nullable state values each drive one dialog: avatarPreview, avatarToRevoke
 * and directOpenError. The isRevoking flag locks the confirmation dialog while the suspend revoke
 * callback runs in the screen's coroutine scope.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.ui.theme.svoiEmerald
import com.welrilio.messenger.ui.theme.svoiEmeraldDeep
import com.welrilio.messenger.ui.theme.svoiMuted
import com.welrilio.messenger.ui.theme.svoiSurfaceRaised

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Passing null for either optional callback hides that feature: no row becomes clickable for
 * direct chats, and no delete buttons appear.
 */
@Composable
fun ParticipantsScreen(
    viewModel: ChatViewModel,
    ownDeviceId: String,
    onBack: () -> Unit,
    onRevokeParticipant: (suspend (String) -> Unit)? = null,
    onOpenDirectConversation: ((Participant) -> Unit)? = null
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so the list and
    // indicator stop updating in the background.
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val allParticipants by viewModel.participants.collectAsStateWithLifecycle()
    // The filter is recomputed only when the participant list instance changes. The unfiltered
    // list is kept because the owner check below must see the current device's entry.
    val activeParticipants = remember(allParticipants) { allParticipants.filter { it.active } }
    // A non-null value opens the avatar preview dialog; tapping an avatar sets it and dismissing
    // the dialog clears it.
    var avatarPreview by remember { mutableStateOf<Participant?>(null) }
    // Holds the participant awaiting revoke confirmation; a non-null value keeps the confirmation
    // dialog open.
    var avatarToRevoke by remember { mutableStateOf<Participant?>(null) }
    // While true, both dialog buttons are disabled and outside dismissal is ignored, so a second
    // revoke cannot start mid-call.
    var isRevoking by remember { mutableStateOf(false) }
    // Only the revoke failure path sets this; a non-null message shows the error dialog at the end
    // of the screen.
    var directOpenError by remember { mutableStateOf<String?>(null) }
    // The scope is cancelled when the screen leaves composition, which also cancels an in-flight
    // revoke.
    val scope = rememberCoroutineScope()

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshParticipants()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("participants-back")
                ) { Text("‹") }
                // weight(1f) lets the title column take all width left after the back button.
                Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                    Text(
                        text = uiText(R.string.copy_b40bf9584f2a, "Свои"),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    ConnectionIndicator(connectionState)
                }
            }

            // The empty state also appears when participants exist but none of them is active.
            if (activeParticipants.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = uiText(R.string.copy_280d06fad6c7, "Пока никого нет"),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = uiText(R.string.copy_793603665891, "Пригласи человека кодом — он появится здесь"),
                        style = MaterialTheme.typography.bodyMedium,
                        color = svoiMuted
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("participants-list"),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by deviceId keeps row state tied to a device across list updates;
                    // LazyColumn requires these keys to be unique.
                    items(
                        activeParticipants,
                        key = { it.deviceId }
                    ) { participant ->
                        val isSelf = participant.deviceId == ownDeviceId
                        // For the user's own row, or when no direct-conversation callback is
                        // given, onClick is null and the row is not clickable.
                        ParticipantRow(
                            participant = participant,
                            isSelf = isSelf,
                            onAvatarClick = { avatarPreview = participant },
                            onClick = if (!isSelf && onOpenDirectConversation != null) {
                                { onOpenDirectConversation(participant) }
                            } else null,
                            // Кнопка удаления — только если текущее устройство активный owner.
                            onRevoke = if (onRevokeParticipant != null &&
                                canRevokeParticipant(allParticipants, ownDeviceId, participant.deviceId)
                            ) {
                                { avatarToRevoke = participant }
                            } else null
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn only when the chosen participant has an avatarId. The avatar tap handler
    // exists only on AvatarImage, which itself requires one.
    avatarPreview?.let { p ->
        p.avatarId?.let { id ->
            AvatarPreviewDialog(
                avatarId = id,
                displayName = p.displayName,
                onDismiss = { avatarPreview = null }
            )
        }
    }

    // The participant is captured here, so the revoke call keeps using the same deviceId even if
    // the list updates while the dialog is open.
    avatarToRevoke?.let { p ->
        ShumAlertDialog(
            onDismissRequest = { if (!isRevoking) avatarToRevoke = null },
            title = { Text(uiText(R.string.copy_be99b1361201, "Удалить")) },
            text = {
                Text(
                    uiText(R.string.copy_52f4832ce4f1, "Устройство участника {0} потеряет доступ к узлу. ", p.displayName) +
                        uiText(R.string.copy_ab46f915744a, "Вернуться можно будет по новому приглашению и с другой свободной аватаркой. ") +
                        uiText(R.string.copy_af3806d423b5, "Старая переписка останется в истории.")
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { avatarToRevoke = null },
                    enabled = !isRevoking,
                ) { Text(uiText(R.string.copy_57a56050d1b9, "Отмена")) }
            },
            confirmButton = {
                ShumSettingsButton(
                    onClick = {
                        if (onRevokeParticipant != null) {
                            // The flag is set synchronously, before the coroutine starts, so the
                            // buttons disable on this very click.
                            isRevoking = true
                            scope.launch {
                                // A failed revoke other than cancellation is not rethrown; its
                                // message, or the exception class name when the message is null,
                                // is shown in the error dialog below. Either way the confirmation
                                // closes and the buttons are re-enabled.
                                runCatching { onRevokeParticipant(p.deviceId) }
                                    .onFailure { error ->
                                        if (error is CancellationException) throw error
                                        directOpenError = error.message ?: error::class.java.simpleName
                                    }
                                avatarToRevoke = null
                                isRevoking = false
                            }
                        }
                    },
                    enabled = !isRevoking,
                    modifier = Modifier.testTag("confirm-revoke-participant")
                ) {
                    Text(
                        if (isRevoking) uiText(R.string.copy_044870c94eb5, "Удаляем…")
                        else uiText(R.string.copy_be99b1361201, "Удалить")
                    )
                }
            },
            modifier = Modifier.testTag("revoke-participant-dialog")
        )
    }

    // This dialog can appear once the confirmation dialog has been closed by the revoke coroutine;
    // dismissing or confirming only clears the message.
    directOpenError?.let { msg ->
        ShumAlertDialog(
            onDismissRequest = { directOpenError = null },
            confirmButton = {
                ShumSettingsButton(
                    onClick = { directOpenError = null }
                ) { Text(uiText(R.string.copy_0a1990523b93, "ОК")) }
            },
            title = { Text(uiText(R.string.copy_98470d8b52db, "Не удалось удалить участника")) },
            text = { Text(msg) }
        )
    }

}

/**
 * Draws one participant card: an avatar or a one-letter placeholder, the name with an optional
 * hint, and an optional delete button. Each null callback removes its interaction: null onClick
 * leaves the row inert and null onRevoke drops the button.
 */
@Composable
internal fun ParticipantRow(
    participant: Participant,
    isSelf: Boolean,
    onAvatarClick: () -> Unit,
    onClick: (() -> Unit)?,
    onRevoke: (() -> Unit)?
) {
    // clickable comes before padding, so the touch target and ripple cover the whole card, padding
    // included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(svoiSurfaceRaised, MaterialTheme.shapes.medium)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("participant-row-${participant.deviceId}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
            // A tap on the avatar image calls onAvatarClick only. The letter placeholder has no
            // click handler of its own, so there it falls through to the row's onClick, if set.
            if (participant.avatarId != null) {
                AvatarImage(
                    avatarId = participant.avatarId,
                    contentDescription = uiText(R.string.copy_f8b3328d9047, "Аватар {0}", participant.displayName),
                    modifier = Modifier
                        .size(48.dp)
                        .clickable(onClick = onAvatarClick)
                        .testTag("participant-avatar-${participant.deviceId}")
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(svoiEmeraldDeep, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The first character of the name is uppercased, so "анна" shows "А". An empty
                    // name shows "?".
                    val initial = participant.displayName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                    Text(
                        text = initial,
                        color = svoiEmerald,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        Column(modifier = Modifier.weight(1f)) {
            Text(participant.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            // The self label takes priority; the tap hint appears only when the row actually has a
            // click handler.
            if (isSelf) {
                Text(uiText(R.string.copy_b75dbe9e8570, "это ты"), style = MaterialTheme.typography.labelMedium, color = svoiEmerald)
            } else if (onClick != null) {
                Text(uiText(R.string.copy_7d7248b411bd, "нажми, чтобы написать"), style = MaterialTheme.typography.labelMedium, color = svoiMuted)
            }
        }
        // Tapping here only stages the participant for confirmation; the revoke itself runs from
        // the dialog.
        if (onRevoke != null) {
            TextButton(
                onClick = onRevoke,
                modifier = Modifier.testTag("revoke-participant-${participant.deviceId}")
            ) { Text(uiText(R.string.copy_34e2c820f9bd, "Удалить")) }
        }
    }
}

/**
 * All three conditions must hold. The target differs from this device, this device is an active
 * owner, and the target is an active non-owner. For example, if this device "a" is an active
 * owner, then an active member "b" can be revoked, but another owner or an inactive "b" cannot. It
 * also returns false when either deviceId is missing from the list.
 */
internal fun canRevokeParticipant(
    participants: List<Participant>,
    ownDeviceId: String,
    targetDeviceId: String
): Boolean =
    ownDeviceId != targetDeviceId &&
        participants.any { it.deviceId == ownDeviceId && it.active && it.role == "owner" } &&
        participants.any { it.deviceId == targetDeviceId && it.active && it.role != "owner" }
