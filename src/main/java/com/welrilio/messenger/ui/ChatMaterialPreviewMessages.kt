package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.media.photoPreview
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun chatMaterialPreviewMessages(app: Context, owner: String, chat: String): List<Message> = run {
    // Throws IllegalStateException unless this device's identity matches owner and no logout is
    // running.
    check(
        DeviceIdentity(app).id == owner &&
            !AccountStorage.loggingOut(app)
    )
    // The database is closed after reading at most 120 visible timeline messages.
    MessageDatabase(app, owner).use { it.readVisibleTimeline(chat, 120) }
}


/**
 * The chat's latest shared materials (anything but plain text) by their short labels, newest
 * first; reloaded when [revision] changes. Nothing is drawn while there are none.
 */
@Composable
internal fun ChatMaterialPreviews(conversationId: String, title: String, revision: Any?, isGroup: Boolean) {
    val app = LocalContext.current.applicationContext
    val materials = produceState(emptyList<String>(), conversationId, revision) {
        value = runCatching {
            withContext(Dispatchers.IO) {
                chatMaterialPreviewMessages(app, DeviceIdentity(app).id, conversationId)
                    .filter { !it.systemEvent && !it.deletedForEveryone }
                    .map { photoPreview(it.body) to it.body }
                    .filter { (label, body) -> label != body }
                    .map { it.first }
                    .asReversed()
                    .take(6)
            }
        }.getOrDefault(emptyList())
    }.value
    if (materials.isEmpty()) return
    SettingsCard(Modifier.testTag(if (isGroup) "group-materials" else "contact-materials")) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            materials.forEach { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, color = SettingsMuted) }
        }
    }
}
