/*
 * Shows one search result for the track at a given index and wires two actions into it. Tapping
 * the track text runs a SendTrackAction, and the leading icon button runs a PlayTrackAction. Each
 * action is memoized with remember and rebuilt only when its listed keys change. previewState
 * chooses which row shows live playback: a row gets playback.state only when the previewed track's
 * key equals its own, and null otherwise. MusicSearchRow lays the row out and tags it for tests.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.VoicePlaybackState
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicSearchHistory
import com.welrilio.messenger.media.VkMusicPlayback
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.media.VoicePlayback
import kotlinx.coroutines.CoroutineScope

/**
 * Serves as lazy-list item content; itemScope is unused, and enabled reaches the row and both
 * actions.
 */
internal class VkMusicPickerTrackItem(
    private val items: List<VkTrack>,
    private val playback: VkMusicPlayback,
    private val enabled: Boolean,
    private val context: Context,
    private val localPlayback: VoicePlayback,
    private val scope: CoroutineScope,
    private val history: MusicSearchHistory,
    private val viewModel: ChatViewModel,
    private val chat: String,
    private val onClose: () -> Unit,
    private val device: Music?,
    private val onClearDevice: () -> Unit,
    private val previewState: MutableState<VkTrack?>,
    private val owner: String,
    private val sendingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val recentState: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or List indexing throws.
        val track = items[index]
        // Example: while the track with key A is previewed, row A receives this state and row B
        // receives null, so only row A's icon reflects playback.
        val playbackState = playback.state
        MusicSearchRow(
            track = track,
            // Only the track currently being previewed shows the playback state.
            state = playbackState.takeIf { previewState.value?.key == track.key },
            enabled = enabled,
            onClick =
                remember(enabled, context, playback, localPlayback, scope, history, viewModel, chat, onClose, track) {
                    // Rebuilt only when a listed key changes; owner and the sending, error and
                    // query holders are not keys, so the first captured ones are kept.
                    SendTrackAction(
                        track = track,
                        enabled = enabled,
                        playback = playback,
                        localPlayback = localPlayback,
                        scope = scope,
                        owner = owner,
                        context = context,
                        sending = sendingState,
                        error = errorState,
                        history = history,
                        viewModel = viewModel,
                        chat = chat,
                        onClose = onClose,
                        query = queryState,
                    )
                },
            onClear =
                remember(enabled, context, scope, history, localPlayback, device, onClearDevice, playback, track) {
                    // Unlike the send action, this one depends on device and onClearDevice and
                    // receives previewState, the holder read by the key comparison above; owner
                    // and the other holders are again not keys.
                    PlayTrackAction(
                        track = track,
                        enabled = enabled,
                        localPlayback = localPlayback,
                        device = device,
                        onClearDevice = onClearDevice,
                        playback = playback,
                        owner = owner,
                        context = context,
                        query = queryState,
                        history = history,
                        scope = scope,
                        recent = recentState,
                        error = errorState,
                        preview = previewState,
                    )
                },
        )
    }
}

/** A search result: a tap on the text sends the track, the button plays or pauses its preview. */
@Composable
internal fun MusicSearchRow(track: VkTrack, state: VoicePlaybackState?, enabled: Boolean, onClick: () -> Unit, onClear: () -> Unit) {
    // The test tag embeds the track key, so each result row can be found on its own.
    Row(Modifier.fillMaxWidth().testTag("music-result-${track.key}"), verticalAlignment = Alignment.CenterVertically) {
        // The icon button fires onClear, which the track item fills with PlayTrackAction, and
        // passes the possibly null state to the icon.
        IconButton(
            onClick = onClear,
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = uiText(R.string.music_play_result, "Послушать трек") },
        ) { MusicPlaybackControlIcon(state = state, streaming = true) }
        // weight(1f) gives the text the remaining width; clickable comes before padding, so the 12
        // dp padding is inside the tap area.
        ShumotekaTrackText(MusicSelection(vk = track), Modifier.weight(1f).clickable(enabled = enabled, onClick = onClick).padding(12.dp))
    }
}
