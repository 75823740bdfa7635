/*
 * Lets the user attach one photo or one voice recording to a place and send it through the chat
 * view model. The photo lives in local Compose state, while voice progress comes from the
 * recorder's state flow, and the shown attachment prefers the photo. Closing the screen, finishing
 * a send and pressing the remove button each pass an unsent attachment to
 * viewModel.discardAttachment. The sent, submitting and disposed flags decide which of these paths
 * discards it. Recording stops when the lifecycle reaches ON_STOP.
 */
package com.welrilio.messenger.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.VoiceRecorder
import com.welrilio.messenger.media.originalPhotoError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PlaceMediaDraft(
    viewModel: ChatViewModel,
    chat: String,
    initial: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { PhotoFiles(context) }
    // Keyed on chat, so a new chat gets a new recorder, and the DisposableEffect keyed on it
    // closes the old one.
    val recorder = remember(chat) { VoiceRecorder(context, scope) }
    val draft by recorder.state.collectAsState()
    var photo by remember(chat) { mutableStateOf<Photo?>(null) }
    var preparing by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    // Keyed on chat and set in onDispose, so the send lambda's finally block can tell that the
    // screen went away while it was still suspended.
    var disposed by remember(chat) { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // When the recorder or lifecycle changes, onDispose runs for the old pair before a new
    // observer is added.
    DisposableEffect(recorder, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) recorder.stop()
        }
        lifecycle.addObserver(observer)
        onDispose {
            disposed = true
            lifecycle.removeObserver(observer)
            // The attachment is read after closing, with the photo taken before the recorder's
            // voice. It is skipped while submitting because the send lambda's finally block
            // handles that case.
            recorder.close()
            // An attachment that was never sent is dropped when the draft goes away.
            val attachment = photo ?: recorder.state.value.voice
            if (!sent && !submitting && attachment != null) viewModel.discardAttachment(attachment)
        }
    }
    // If permission is granted, recording starts for this chat; a refusal only sets the error
    // text.
    val recording = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) recorder.start(chat)
        else error = uiText(R.string.copy_0b9477756f93, "Для голосового разреши микрофон")
    }
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch {
            // Clears any earlier error and shows progress until prepare returns or fails.
            preparing = true
            error = null
            try {
                photo = files.prepare(uri, chat)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // A message mapped by originalPhotoError is used when there is one; otherwise the
                // generic text is shown.
                error = originalPhotoError(e)
                    ?: uiText(R.string.copy_6612ece1cf0d, "Фото не получилось открыть. Попробуй другое.")
            } finally {
                preparing = false
            }
        }
    }
    // A prepared photo takes precedence over a recorded voice, so at most one attachment is sent
    // or discarded.
    val voice = photo ?: draft.voice
    // Captures the attachment from this composition and returns sendPlace's result, which also
    // becomes sent.
    val send: suspend (Double, Double, Int, String) -> Boolean = { latitude, longitude, zoomValue, label ->
        submitting = true
        try {
            viewModel.sendPlace(chat, latitude, longitude, zoomValue, label, voice).also {
                sent = it
            }
        } finally {
            submitting = false
            // The screen may have been closed while sending; clean up if nothing went out.
            if (disposed && !sent && voice != null) viewModel.discardAttachment(voice)
        }
    }
    // Sending waits while a photo is being prepared, the recorder is busy or recording is still
    // running.
    val canSend = !preparing && !draft.busy && !draft.recording
    PlaceDraftScreen(
        initial = initial,
        onSend = send,
        onDismiss = onDismiss,
        hasAttachment = voice != null,
        attachmentReady = canSend,
    ) {
        SettingsCard {
            Column(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    uiText(R.string.copy_b60c45f19a83, "Что оставим в точке?"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Branch order matters: progress comes first, then the photo, so a photo hides any
                // voice state.
                when {
                    preparing -> SignalTapeProgress(modifier = Modifier.fillMaxWidth())
                    photo != null -> PhotoBubble(photo = requireNotNull(photo))
                    draft.recording -> {
                        // The recorder duration is divided by 1000 to fill the {0} placeholder.
                        Text(uiText(R.string.copy_037ec8093e40, "Запись · {0} с", draft.duration/1000))
                        VoiceWave(draft.wave)
                        ShumButton(uiText(R.string.copy_93d003133c0f, "Остановить запись"), recorder::stop)
                    }
                    draft.busy -> SignalTapeProgress(modifier = Modifier.fillMaxWidth())
                    draft.voice != null ->
                        VoiceBubble(requireNotNull(draft.voice))
                    else -> {
                        ShumButton(
                            text = uiText(R.string.copy_6c16d0f5012f, "Добавить фото"),
                            icon = ProfileIcons.Avatar,
                            quiet = true,
                            onClick = {
                                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                        )
                        ShumButton(
                            uiText(R.string.copy_f85f06e28ce0, "Записать голосовое"),
                            {
                                // A result of 0 is PackageManager.PERMISSION_GRANTED, so recording
                                // starts directly; otherwise the permission launcher asks first.
                                if (ContextCompat.checkSelfPermission(
                                        context, Manifest.permission.RECORD_AUDIO,
                                    ) == 0)
                                    recorder.start(chat)
                                else recording.launch(Manifest.permission.RECORD_AUDIO)
                            },
                            quiet = true,
                        )
                    }
                }
                // Hidden while the recorder is busy, so removal cannot race its work.
                if (voice != null && !draft.busy) {
                    ShumButton(uiText(R.string.copy_d1a8aae9f5ee, "Убрать вложение"), {
                        // Ignored during a send. A photo is cleared from state before it is
                        // discarded, and a voice draft is removed by cancelling the recorder.
                        if (!submitting) {
                            val current = photo
                            photo = null
                            if (current != null) viewModel.discardAttachment(current)
                            else recorder.cancel()
                        }
                    }, enabled = !submitting, quiet = true)
                }
                (error ?: draft.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
