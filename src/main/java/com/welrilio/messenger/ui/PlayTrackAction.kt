/*
 * Binds a track and its screen state into a click handler that plays or pauses that track's
 * preview. The class only holds the arguments and forwards them to play, which checks the gate,
 * stops local playback, marks the track as previewed and toggles it on playback. When the query
 * holds text, play hands a remember call to editHistory, which runs it on scope and later updates
 * recent or error.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicSearchHistory
import com.welrilio.messenger.media.VkMusicPlayback
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.media.VoicePlayback
import kotlinx.coroutines.CoroutineScope

internal class PlayTrackAction(
    private val track: VkTrack,
    private val enabled: Boolean,
    private val localPlayback: VoicePlayback,
    private val device: Music?,
    private val onClearDevice: () -> Unit,
    private val playback: VkMusicPlayback,
    private val owner: String,
    private val context: Context,
    private val query: MutableState<String>,
    private val history: MusicSearchHistory,
    private val scope: CoroutineScope,
    private val recent: MutableState<List<String>>,
    private val error: MutableState<String?>,
    private val preview: MutableState<VkTrack?>,
) : () -> Unit {
    override fun invoke() = play(enabled, localPlayback, device, onClearDevice, playback, owner, context, query, history, scope, recent, error, preview, track)
}

/**
 * Plays or pauses the preview of track; the device file stops first, so only one sound plays. The
 * query that found the track goes to the history.
 */
private fun play(
    enabled: Boolean,
    localPlayback: VoicePlayback,
    device: Music?,
    onClearDevice: () -> Unit,
    playback: VkMusicPlayback,
    owner: String,
    context: Context,
    query: MutableState<String>,
    history: MusicSearchHistory,
    scope: CoroutineScope,
    recent: MutableState<List<String>>,
    error: MutableState<String?>,
    preview: MutableState<VkTrack?>,
    track: VkTrack,
) {
    // Nothing happens while disabled or when currentAccount does not hold for owner.
    if (!enabled || !currentAccount(context, owner)) return
    localPlayback.stop()
    preview.value = track
    playback.toggle(track)
    // Trimming means a query of only spaces is never remembered; the history write runs in the
    // background after the toggle has already happened.
    val text = query.value.trim()
    if (text.isNotEmpty()) editHistory(scope, owner, context, recent, error) { history.remember(text) }
}
