/*
 * Shows a full-screen Compose view once this device's access to the node has been revoked. It is a
 * centered column with a heading, an explanation, one button and an optional error line. Every
 * text except the error goes through uiText with a string resource and a Russian text. The only
 * action is handed back to the caller through onRequestNewInvite. The test tags on the surface and
 * the button let UI tests find them.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.theme.svoiMuted

/**
 * A null errorMessage hides the error line. Any non-null string, even an empty one, adds that line
 * below the button.
 */
@Composable
fun AccessRevokedScreen(
    onRequestNewInvite: () -> Unit,
    errorMessage: String? = null,
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("access-revoked-screen"),
        color = MaterialTheme.colorScheme.background,
    ) {
        // 32dp of padding on every side keeps the centered text away from the screen edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = uiText(
                    R.string.copy_9b2b69ed1111,
                    "Доступ к узлу отозван",
                ),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // The body joins three uiText pieces with +. The first two end in a space, so the
            // sentences run on without gaps.
            Text(
                text = uiText(
                    R.string.copy_4c4357456a12,
                    "Устройство больше не может получать или отправлять сообщения. ",
                ) + uiText(
                    R.string.copy_5bf3a5192548,
                    "Попроси владельца выдать новое приглашение — после него можно вернуться ",
                ) + uiText(R.string.copy_6c09bb28ea9a, "с другой свободной аватаркой."),
                style = MaterialTheme.typography.bodyLarge,
                color = svoiMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
            // The click is not handled here; it only invokes onRequestNewInvite.
            Button(
                onClick = onRequestNewInvite,
                modifier = Modifier
                    .padding(top = 24.dp)
                    .testTag("rejoin-with-new-invite"),
            ) {
                Text(
                    text = uiText(
                        R.string.copy_1257103474,
                        "Ожидается новое приглашение",
                    ),
                )
            }
            // Shown in the theme's error color, 12dp below the button.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }
}
