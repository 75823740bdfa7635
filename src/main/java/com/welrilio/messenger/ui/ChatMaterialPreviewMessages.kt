/*
 * Shows a chat's shared materials as short text labels: a card with up to six of the newest, and a
 * dialog that lists them page by page. Both read the visible timeline off the main thread through
 * guarded loaders. These loaders refuse to run for another device identity or during a logout, and
 * any failure there becomes an empty list. A message counts as material when its photo preview
 * label differs from its body.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.media.photoPreview
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads at most 120 timeline messages, so the card can only find materials among them. The check
 * throws when owner is not this device's identity or a logout is running, and the caller turns
 * that into no labels.
 */
internal fun chatMaterialPreviewMessages(app: Context, owner: String, chat: String): List<Message> = run {
    check(
        DeviceIdentity(app).id == owner &&
            !AccountStorage.loggingOut(app)
    )
    MessageDatabase(app, owner).use { it.readVisibleTimeline(chat, 120) }
}


/**
 * The chat's latest shared materials (anything but plain text) by their short labels, newest
 * first; reloaded when [revision] changes. Nothing is drawn while there are none.
 */
@Composable
internal fun ChatMaterialPreviews(conversationId: String, title: String, revision: Any?, isGroup: Boolean) {
    val app = LocalContext.current.applicationContext
    // Restarts the load whenever the chat or revision changes. Until it finishes, and after any
    // failure, the list is empty, so the card stays hidden.
    val materials = produceState(emptyList<String>(), conversationId, revision) {
        value = runCatching {
            withContext(Dispatchers.IO) {
                // Labels come back newest first, so take(6) keeps the six newest.
                chatMaterialPreviewMessages(app, DeviceIdentity(app).id, conversationId)
                    .let(::materialLabels)
                    .take(6)
            }
        }.getOrDefault(emptyList())
    }.value
    var open by remember { mutableStateOf(false) }
    // Placed before the early return so an open dialog stays up even if a reload leaves the card
    // with nothing to show.
    if (open) ChatMaterialsDialog(conversationId, title) { open = false }
    if (materials.isEmpty()) return
    // Groups and contacts get different test tags, and a tap anywhere on the card opens the
    // dialog.
    SettingsCard(Modifier.testTag(if (isGroup) "group-materials" else "contact-materials").clickable { open = true }) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            materials.forEach { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, color = SettingsMuted) }
        }
    }
}

/** Labels of the chat's materials among [messages] (oldest first), newest first. */
private fun materialLabels(messages: List<Message>): List<String> = messages
    .filter { !it.systemEvent && !it.deletedForEveryone }
    .map { photoPreview(it.body) to it.body }
    .filter { (label, body) -> label != body }
    .map { it.first }
    .asReversed()

/**
 * All materials of the chat, newest first, read [MaterialsPage] messages at a time: one more than
 * the limit is read to learn whether "show more" has anything to show.
 */
@Composable
private fun ChatMaterialsDialog(conversationId: String, title: String, onDismiss: () -> Unit) {
    val app = LocalContext.current.applicationContext
    // Keyed on the chat, so switching chats starts again from one page.
    val limit = remember(conversationId) { mutableIntStateOf(MaterialsPage) }
    // Null until the first load finishes, which shows the progress strip; a failed load gives an
    // empty list instead of staying on progress.
    val page by produceState<List<Message>?>(null, conversationId, limit.intValue) {
        value = runCatching {
            // The state object itself is passed, and the loader reads limit + 1 from it.
            withContext(Dispatchers.IO) { chatMaterialsDialogMessages(app, DeviceIdentity(app).id, conversationId, limit) }
        }.getOrDefault(emptyList())
    }
    val messages = page
    // Example: with limit 50, getting 51 messages back sets more to true, while 50 or fewer means
    // nothing is left to read.
    val more = messages != null && messages.size > limit.intValue
    ShumPanelDialog(title, onDismiss, testTag = "chat-materials") {
        if (messages == null) SignalTapeProgress(Modifier.fillMaxWidth().height(8.dp))
        else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp).testTag("chat-materials-list")) {
            // With more, drop(1) removes the first of the limit + 1 messages so exactly limit are
            // labelled; a page of 50 messages may hold far fewer materials.
            items(materialLabels(if (more) messages.drop(1) else messages)) {
                Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(vertical = 4.dp))
            }
        }
        // Each tap raises the limit by one page, which re-keys produceState and reloads the larger
        // window.
        if (more) ShumButton(uiText(R.string.music_discovery_more, "Показать ещё"), { limit.intValue += MaterialsPage }, testTag = "chat-materials-more")
    }
}

/**
 * Counts messages read per page, not materials shown.
 */
private const val MaterialsPage = 50
