/*
 * Shows a gesture notification as a panel dialog titled with the sender name: an illustration for
 * the gesture kind, a bold centred title, an optional status line, then up to two action buttons.
 * The illustration is drawn natively when the kind asks for it; otherwise a keyed asset is loaded
 * whose key prefix depends on the kind. Dismissal is handed back to the caller through onDismiss.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily

private val GestureInk = Color(0xFF20392E)
private val GestureTextFont = uzelMessageFontFamily

@Composable
fun GestureDialog(
    eventId: String,
    name: String,
    kind: GestureKind,
    title: String,
    status: String?,
    actions: List<GestureDialogAction>,
    onDismiss: () -> Unit,
) {
    // Throws IllegalArgumentException when more than two actions are passed, so callers must trim
    // the list first.
    require(actions.size <= 2)
    ShumPanelDialog(
        title = name,
        onDismiss = onDismiss,
        testTag = "gesture-notification",
    ) {
        // Only TOAST, FIST and COFFEE use the gesture-dialog prefix; every other kind falls back
        // to the noise prefix.
        val artKey = if (kind in setOf(GestureKind.TOAST, GestureKind.FIST, GestureKind.COFFEE)) {
            "gesture-dialog/${kind.wire}"
        } else {
            "noise/${kind.wire}"
        }
        // When the kind is drawn natively, artKey is computed but not used.
        if (kind.nativeIllustration) {
            PresenceGestureIcon(kind, Modifier.fillMaxWidth().height(140.dp))
        } else {
            KitArt(
                key = artKey,
                modifier = Modifier.fillMaxWidth().height(140.dp),
                512,
            )
        }

        Text(
            title,
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        // A null, empty or whitespace-only status adds no line at all.
        status?.takeIf(String::isNotBlank)?.let { value ->
            Text(
                value,
                modifier = Modifier.fillMaxWidth(),
                color = SettingsMuted,
                textAlign = TextAlign.Center,
            )
        }
        // Buttons appear in list order, and any action not marked primary is styled as secondary.
        actions.forEach { action ->
            ShumButton(
                text = action.text,
                onClick = action.run,
                enabled = action.enabled,
                secondary = !action.primary,
            )
        }
    }
}
