/*
 * Renders a music message as a cassette player and runs the dialog that picks and sends a track.
 * MusicBubble recomputes the track's availability on the IO dispatcher whenever storage readiness,
 * this track's transfer entry or its download phase changes. It takes live progress either from
 * the supplied VoicePlayback or from the shared BackgroundMusic player, and shows one status line
 * picked in priority order. MusicSendDialog holds the selection, a busy flag and error text in
 * Compose state. The document picker fills these through pickMusic, and sendSelected hands the
 * selection to the view model, with the busy flag keeping a pick or send from starting while
 * another is in progress.
 */
package com.welrilio.messenger.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoTransfers
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.VoicePlayback
import com.welrilio.messenger.media.VoicePlaybackState
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null playback puts the bubble in library mode: Shumoteka download state, BackgroundMusic
 * playback, a download menu and a library toggle. A non-null playback plays the track as a chat
 * message and uses the caller's menu.
 */
@Composable
fun MusicBubble(
    music: Music,
    playback: VoicePlayback? = null,
    onMenu: (() -> Unit)? = null,
    canRemoveDownload: Boolean = false
) {
    val context = LocalContext.current.applicationContext
    val deviceId = remember { DeviceIdentity(context).id }
    val selection = remember(music) { MusicSelection(music) }
    // The phase is mapped to this track's key and deduplicated, so changes to other downloads do
    // not restart the effect below. With a playback the phase stays null.
    val downloadPhase = if (playback == null) {
        val manager = remember { Shumoteka.get(context) }
        val key = selection.key
        // Read synchronously so the first frame already has the current phase instead of null.
        val initial = remember(manager, key) { manager.downloads.value[key]?.phase }
        val phase = remember(manager, key) {
            manager.downloads
                .map { map -> map[key]?.phase }
                .distinctUntilChanged()
        }
        phase.collectAsStateWithLifecycle(initial).value
    } else {
        null
    }
    val storage = remember { PhotoFiles(context, deviceId) }
    val readiness by PhotoFiles.updates.collectAsStateWithLifecycle()
    val mediaTransfers by PhotoTransfers.state.collectAsStateWithLifecycle()
    // These states are keyed on music, so switching tracks resets them to not ready, not deleted
    // and no status.
    val readyForPlayback = remember(music) { mutableStateOf(false) }
    val downloadedFree = remember(music) { mutableStateOf(false) }
    val deletedLocally = remember(music) { mutableStateOf(false) }
    // Makes repair true only for the first computation per track. Every later rerun passes false.
    var initialSavedStatusCommitted by remember(music) { mutableStateOf(false) }
    val savedStatus = remember(music) { mutableStateOf<String?>(null) }
    // Restarts, cancelling any run still in progress, when the track, storage readiness, this
    // track's transfer entry or the download phase changes.
    LaunchedEffect(music, readiness, mediaTransfers[music.id], downloadPhase) {
        val result = withContext(Dispatchers.IO) {
            musicBubbleResult(storage, music, playback, context, deviceId, repair = !initialSavedStatusCommitted)
        }
        // The result pairs a triple (ready, saved status, deleted locally) with the
        // downloaded-free flag in second.
        readyForPlayback.value = result.first.first
        savedStatus.value = result.first.second
        deletedLocally.value = result.first.third
        downloadedFree.value = result.second
        initialSavedStatusCommitted = true
    }
    // Playback state counts only when it refers to this exact music. In library mode,
    // BackgroundMusic state is shown only when its selection has the same key, so every bubble
    // with that key shows the same progress. Otherwise an empty default state is used.
    val live = (if (playback == null) null else playback.state?.takeIf { it.voice == music })
        ?: (if (playback == null && BackgroundMusic.selection?.key == selection.key) BackgroundMusic.state else null)
        ?: VoicePlaybackState()
    val download = rememberMusicDownloadActions(music, downloadedFree.value, canRemoveDownload, onMenu)
    val miniCassette = rememberMiniCassetteAction(selection.key, playback == null)
    // Library add is offered only in library mode, and the related props fall back to off when
    // save is null.
    val save = if (playback == null) rememberShumotekaAddition(selection, music.conversationId) else null
    Column(Modifier.fillMaxWidth().testTag("music-message"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // In library mode the menu becomes the download actions built above, and tapping the reels
        // runs the mini-cassette action.
        CassettePlayer(
            music = music,
            state = live,
            available = readyForPlayback.value,
            onToggle = {
                if (playback != null) {
                    // The second argument is true only while an audio call reports itself live.
                    playback.toggle(music, AudioCalls.get(context).state.value?.live == true)
                } else {
                    BackgroundMusic.toggle(context, selection)
                }
            },
            onSeek = { seconds -> if (playback != null) playback.seek(music, seconds) else BackgroundMusic.seek(context, selection, seconds) },
            onMenu = if (playback == null) download else onMenu,
            onReelsTap = miniCassette,
            onLibraryAdd = save?.toggle,
            inLibrary = save?.saved == true,
            libraryBusy = save?.busy == true
        )
        save?.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // A locally deleted copy wins over everything else. Next come a playback error and then
        // this track's transfer text. Only when the track is not ready does the saved status
        // choose a message, so "unavailable", "discarded" and "invalid" each get their own text,
        // and any other value gives the waiting text. A ready track with no error shows nothing.
        val status = if (deletedLocally.value) {
            uiText(R.string.copy_66243f71ac6d, "Загруженная копия удалена")
        } else {
            live.error ?: mediaTransfers[music.id] ?: when {
                !readyForPlayback.value && savedStatus.value == "unavailable" -> uiText(R.string.copy_0a940c4fcdab, "Аудиофайла больше нет на сервере")
                !readyForPlayback.value && savedStatus.value == "discarded" -> uiText(R.string.copy_0f3375f7d684, "Аудиофайл удалён")
                !readyForPlayback.value && savedStatus.value == "invalid" -> uiText(R.string.copy_26ca3dd598bd, "Не удалось проверить аудиофайл")
                !readyForPlayback.value -> uiText(R.string.copy_e562b669d749, "Ожидаем загрузку аудио")
                else -> null
            }
        }
        // The surface appears only for a non-null status.
        if (status != null) {
            Surface(color = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface, shape = MaterialTheme.shapes.small) {
                Text(status, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun MusicSendDialog(
    viewModel: ChatViewModel,
    chat: String,
    listen: Boolean,
    onGestureOnly: () -> Unit,
    onDismiss: () -> Unit
) {
    // The selection resets when the chat or listen mode changes. The busy flag, error and cancel
    // flag are not keyed and survive such changes.
    val selected = remember(chat, listen) { mutableStateOf<Music?>(null) }
    val processing = remember { mutableStateOf(false) }
    val cancelledPendingMusic = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The selection state object itself is passed, so the disposable sees later writes to it.
    val latestSelected = selected
    // rememberUpdatedState makes the current cancel flag readable by the disposable at any later
    // moment.
    val latestCancelledPendingMusic = rememberUpdatedState(cancelledPendingMusic.value)
    // The returned object is the effect's disposable result, so its dispose runs on a chat or
    // listen change and when the dialog leaves composition.
    DisposableEffect(chat, listen) {
        MusicSendDialogDisposable(
                viewModel = viewModel,
                committedDelegate = latestCancelledPendingMusic,
                currentDelegate = latestSelected
            )
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null || processing.value) return@rememberLauncherForActivityResult
        processing.value = true
        errorText.value = null
        scope.launch {
            // pickMusic gets the state holders themselves, so it writes selection, error and busy
            // flag from inside the coroutine.
            pickMusic(this, viewModel, uri, chat, listen, selected, errorText, processing)
        }
    }
    // Clearing discards the selected track as a protected attachment before dropping it. The
    // listen action exists only when listen is true.
    VkMusicPicker(
        viewModel = viewModel,
        conversationId = chat,
        selectedMusic = selected.value,
        busy = processing.value,
        error = errorText.value,
        onPick = { launcher.launch(arrayOf("audio/*")) },
        onSend = { sendSelected(scope, selected, processing, errorText, viewModel, onDismiss, cancelledPendingMusic) },
        onClear = {
            selected.value?.let { viewModel.discardAttachment(it as ProtectedAttachment) }
            selected.value = null
            errorText.value = null
        },
        onListen = if (listen) {
            // Keyed on both callbacks so the same lambda instance is kept across recompositions.
            remember(onGestureOnly, onDismiss) {
                {
                    onGestureOnly()
                    onDismiss()
                }
            }
        } else null,
        onDismiss = onDismiss
    )
}

private fun sendSelected(
    scope: kotlinx.coroutines.CoroutineScope,
    selected: androidx.compose.runtime.MutableState<Music?>,
    processing: androidx.compose.runtime.MutableState<Boolean>,
    errorText: androidx.compose.runtime.MutableState<String?>,
    viewModel: com.welrilio.messenger.ChatViewModel,
    onDismiss: () -> Unit,
    cancelledPendingMusic: androidx.compose.runtime.MutableState<Boolean>
) {
    val music = selected.value
    // Guards against a missing selection and against a second tap while a send or pick is running.
    if (music == null || processing.value) return
    processing.value = true
    errorText.value = null
    scope.launch {
        try {
            // When sendMusic returns false, the dialog stays open with the track still selected
            // and shows the queue-failure text.
            if (viewModel.sendMusic(music)) {
                // The flag is set before dismissal so the disposable reads it as already sent.
                cancelledPendingMusic.value = true
                onDismiss()
            } else errorText.value = uiText(
                R.string.copy_766825422447,
                "Не удалось поставить трек в очередь. Попробуй ещё раз."
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine instead of showing an
            // error.
            throw error
        } catch (error: Exception) {
            errorText.value = uiText(
                R.string.copy_62aa5cc3ef5f,
                "Трек остался здесь. Проверь защиту чата и повтори отправку."
            )
        } finally {
            // Clears the busy flag on success, failure and cancellation alike.
            processing.value = false
        }
    }
}
