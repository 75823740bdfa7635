package com.welrilio.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.ShumotekaEntry

/**
 * Asks before a cassette leaves the library. The callers also pass how many playlists hold it and
 * whether its offline copy is being worked on; the question itself names only the track.
 */
@Composable
internal fun ShumotekaRemovalDialog(
    entry: ShumotekaEntry,
    playlistCount: Int,
    working: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    ShumAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("confirm-shumoteka-remove")) {
                Text(uiText(R.string.shumoteka_remove, "Убрать из Шумотеки"), color = AppAppearance.tokens.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(uiText(R.string.shumoteka_cancel_remove, "Отмена")) } },
        title = { Text(uiText(R.string.shumoteka_remove, "Убрать из Шумотеки")) },
        text = { Text(entry.selection.artist + " — " + entry.selection.title) },
    )
}
