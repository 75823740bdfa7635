/*
 * Binds a track and the picker's state into a send handler for chat. send returns at once unless
 * enabled, idle and still on owner's account; it then stops both players, sets sending and clears
 * error before launching viewModel.sendVkTrack on scope. A true result remembers the trimmed query
 * and calls onClose; a false result or a thrown exception sets a localized error message instead.
 */
package com.welrilio.messenger.ui

import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.R
import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.media.MusicSearchHistory
import com.welrilio.messenger.media.VkMusicPlayback
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.media.VoicePlayback
import kotlinx.coroutines.CoroutineScope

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
    override fun invoke() = send(enabled, playback, localPlayback, scope, owner, context, sending, error, history, viewModel, chat, onClose, query, track)
}

/**
 * Sends track to chat once: playback stops, and on success the query goes to the history and the
 * picker closes. Any failure leaves the picker open with the reason.
 */
private fun send(
    enabled: Boolean,
    playback: VkMusicPlayback,
    localPlayback: VoicePlayback,
    scope: CoroutineScope,
    owner: String,
    context: Context,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    history: MusicSearchHistory,
    viewModel: ChatViewModel,
    chat: String,
    onClose: () -> Unit,
    query: MutableState<String>,
    track: VkTrack,
) {
    // The sending check stops a second tap from starting another send while one is in flight.
    if (!enabled || sending.value || !currentAccount(context, owner)) return
    playback.stop()
    localPlayback.stop()
    // sending is set before the launch, so it is already true when a quick second tap arrives.
    sending.value = true
    error.value = null
    scope.launch {
        try {
            if (viewModel.sendVkTrack(track, chat)) {
                // A blank query is not remembered, and the picker closes only after remember
                // returns.
                query.value.trim().takeIf(String::isNotEmpty)?.let { history.remember(it) }
                onClose()
            } else error.value = uiText(R.string.copy_766825422447, "Не удалось поставить трек в очередь. Попробуй ещё раз.")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error.value = uiText(R.string.copy_62aa5cc3ef5f, "Трек остался здесь. Проверь защиту чата и повтори отправку.")
        } finally {
            // finally resets sending on success, failure and cancellation alike, so sending can be
            // tried again.
            sending.value = false
        }
    }
}
