/*
 * Shows one avatar enlarged inside a ShumPanelDialog, followed by a primary close button. The
 * dialog's own dismissal and the button both call the same onDismiss. Group avatars are drawn by
 * GroupAvatar and all others by AvatarImage; both get the same test tag, so tests can find the
 * image in either branch.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

@Composable
fun AvatarPreviewDialog(
    avatarId: String,
    displayName: String?,
    onDismiss: () -> Unit,
    isGroup: Boolean = false
) {
    // The title falls back to a localized default when displayName is null.
    ShumPanelDialog(
        title = displayName ?: uiText(R.string.copy_67e4f61096e7, "Аватар"),
        onDismiss = onDismiss,
        icon = ProfileIcons.Avatar,
        testTag = "avatar-preview"
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            if (isGroup) {
                // Because widthIn comes before fillMaxWidth, the width fills the parent but stops
                // at 320dp, and aspectRatio(1f) makes it square: 400dp available gives 320x320,
                // while 280dp gives 280x280.
                GroupAvatar(
                    id = avatarId,
                    title = displayName ?: "",
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .testTag("avatar-preview-image")
                )
            } else {
                // The content description includes displayName when it is non-null, and otherwise
                // uses a generic localized text.
                AvatarImage(
                    avatarId = avatarId,
                    contentDescription = displayName?.let { uiText(R.string.copy_80d10a16cb65, """Аватар {0} крупным планом""", it) } ?: uiText(R.string.copy_16cb443bd16f, "Аватар крупным планом"),
                    modifier = Modifier.fillMaxWidth().widthIn(max = 320.dp).testTag("avatar-preview-image")
                )
            }
        }
        ShumButton(
            text = uiText(R.string.copy_a7a4033657e8, "Закрыть"),
            onClick = onDismiss,
            primary = true,
            testTag = "close-avatar-preview"
        )
    }
}
