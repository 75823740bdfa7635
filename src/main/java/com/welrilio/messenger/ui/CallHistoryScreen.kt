/*
 * Shows the device's call history as a list, redrawing whenever CallHistory's records flow emits a
 * new list. Each record becomes a tappable row with the caller's avatar and name, a text line, and
 * the call's day and time. Tapping a row passes the record's chat id to onOpenChat.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.calls.CallHistory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The device's call history, newest first (as CallHistory keeps it); a tap opens the call's chat. */
@Composable
fun CallHistoryScreen(onBack: () -> Unit, onOpenChat: (String) -> Unit) {
    // The records are collected only while the screen's lifecycle is at least started, and each
    // emitted list recomposes the whole list.
    val calls by CallHistory.get(LocalContext.current).records.collectAsStateWithLifecycle()
    // The zone is read once per composition, and both the day label and the clock time use it, so
    // the two always describe the same moment.
    val zone = ZoneId.systemDefault()
    NumberDialog(onBack) {
        // The page title is empty and the calls icon has no content description, so it reads as
        // decoration.
        NumberPage("", onBack, actions = { Icon(ProfileIcons.Calls, null, Modifier.size(36.dp), tint = SettingsGreen) }) {
            calls.forEach { call ->
                Row(
                    Modifier.fillMaxWidth().testTag("call-row-${call.id}").clickable { onOpenChat(call.chat) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    AvatarImage(call.avatar, call.name, Modifier.size(52.dp))
                    Column(Modifier.weight(1f)) {
                        Text(call.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The second line is the body of the message that the record builds for
                        // itself.
                        Text(call.message().body, style = MaterialTheme.typography.bodyMedium)
                    }
                    // The label is the day text for the call's date, a space, then 24-hour time: a
                    // call that started at 14:05 local time shows that day's label followed by
                    // 14:05.
                    Text(
                        chatDayLabel(messageDay(call.started, zone), LocalDate.now(zone)) + " " +
                            DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(call.started).atZone(zone)),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
