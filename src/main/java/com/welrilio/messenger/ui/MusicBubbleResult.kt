/*
 * Decides whether a music message can play, either from a downloaded file or from the offline
 * store, and otherwise reads its received-media status, asking sync to retry when repair applies.
 */
package com.welrilio.messenger.ui

import android.content.Context

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.ShumotekaOffline
import com.welrilio.messenger.media.VoicePlayback
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.SyncScheduler

internal fun musicBubbleResult(
    files: PhotoFiles,
    music: Music,
    playback: VoicePlayback?,
    context: Context?,
    owner: String,
    repair: Boolean,
): Pair<Triple<Boolean, String?, Boolean>, Boolean> {
    val downloaded = files.exists(music)
    // The offline store is checked only when no playback is given, and `&&` short-circuits, so
    // context must be non-null only in that case.
    val fallback = (playback == null && ShumotekaOffline.hasMusic(context!!, owner, music))
    val available = downloaded || fallback
    val removed = files.downloadRemoved(music) && !fallback
    // The status is read only for music that can't play, and the database is closed after the
    // block.
    val state = if (available) null else MessageDatabase(context!!).use { database ->
        database.socialValue("media-received:${music.id}").also { current ->
            if (repair && !removed && music.sender != owner && current !in setOf("discarded", "invalid", "unavailable")
                && DeviceIdentity(context!!).id == owner && database.retryAttachment(music.messageId, music.conversationId)
            ) {
                // Sync is requested only when every earlier check passes and retryAttachment then
                // returns true, since it runs last in the `&&` chain.
                SyncScheduler.requestImmediate(context)
            }
        }
    }
    return Triple(available, state, removed) to downloaded
}
