package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.media.MusicSearchHistory
import com.welrilio.messenger.media.VkMusicPlayback
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.media.VoicePlayback
import kotlinx.coroutines.CoroutineScope

/**
 * Binds one track to the send flow so a list row can hold a plain no-argument click callback.
 */
internal class SendTrackAction(
    private val track: VkTrack,
    private val enabled: Boolean,
    private val playback: VkMusicPlayback,
    private val localPlayback: VoicePlayback,
    private val scope: CoroutineScope,
    private val owner: String,
    private val context: Context,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val history: MusicSearchHistory,
    private val viewModel: ChatViewModel,
    private val chat: String,
    private val onClose: () -> Unit,
    private val query: MutableState<String>,
) : () -> Unit {
    /**
     * The enabled flag is not checked here but passed through to send; arguments are positional
     * and the track goes last.
     */
    override fun invoke() = send(enabled, playback, localPlayback, scope, owner, context, sending, error, history, viewModel, chat, onClose, query, track)
}
