/*
 * Reconciles a voice bubble's state with local storage: checks for the audio file and, only if
 * missing, reads its stored receive status and may schedule an immediate sync retry, then
 * publishes all three results on the main thread.
 */
package com.welrilio.messenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.SyncScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun voiceBubbleSync(
    files: PhotoFiles,
    voice: Voice,
    context: Context,
    repair: Boolean,
    owner: String,
    existsState: MutableState<Boolean>,
    storedState: MutableState<String?>,
    reconciledState: MutableState<Boolean>,
) {
    val exists = files.exists(voice)
    // Only look up the stored receive state (and possibly request a retry) when the file is missing
    val stored = if (exists) null else MessageDatabase(context).use { database ->
        val value = database.socialValue("media-received:${voice.id}")
        // Because && short-circuits, retryAttachment runs only after the cheaper checks pass, and
        // the sync is requested only if it returns true.
        if (
            repair &&
            voice.sender != owner &&
            value !in setOf("discarded", "invalid", "unavailable") &&
            DeviceIdentity(context).id == owner &&
            database.retryAttachment(voice.messageId, voice.conversationId)
        ) SyncScheduler.requestImmediate(context)
        value
    }
    // reconciledState is written last, after exists and stored are set.
    withContext(Dispatchers.Main) {
        existsState.value = exists
        storedState.value = stored
        reconciledState.value = true
    }
}
