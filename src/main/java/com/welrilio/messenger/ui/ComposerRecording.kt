/*
 * Builds the composer's hold-to-record controls for voice and video notes and returns them as a
 * ComposerRecording whose three slots share one set of remembered state. rememberComposerRecording
 * keeps the mode toggle, hold flag, drag progress, cancel hint and feedback text, and reads the
 * voice and video recorder states from the view model. The Button slot starts a capture after a
 * permission check and later finishes or cancels it. The Indicator shows elapsed time or a hint,
 * and the Preview shows the live camera view plus a row to send or delete a finished draft. A
 * capture is cancelled on ON_STOP and when the effect leaves composition.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.Composable
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * The composer's recording state: whether a recording is active, plus the
 * [Button], [Indicator] and [Preview] slot composables shown for it.
 */
data class ComposerRecording(
    val active: Boolean,
    val Button: @Composable () -> Unit,
    val Indicator: @Composable () -> Unit,
    val Preview: @Composable () -> Unit
)

/**
 * Returns a new ComposerRecording on every recomposition, but the slots read the remembered state
 * objects directly, so a toggle or hold change recomposes whatever places the slots.
 */
@Composable
internal fun rememberComposerRecording(
    viewModel: ChatViewModel,
    chat: String,
    enabled: Boolean,
): ComposerRecording {
    val context = LocalContext.current
    /**
     * Only the voice/video choice uses rememberSaveable, so it survives configuration changes; the
     * hold, progress and feedback flags reset.
     */
    val videoMode = rememberSaveable { mutableStateOf(false) }
    val holdingMic = remember { mutableStateOf(false) }
    /**
     * Snapshot of videoMode taken when a capture starts, kept apart so the user can flip videoMode
     * mid-hold without changing which recorder is stopped.
     */
    val captureVideo = remember { mutableStateOf(false) }
    /**
     * Written by onMovement and used as a fillMaxWidth fraction in the indicator, which draws the
     * bar only when the value is above zero.
     */
    val recordProgress = remember { mutableFloatStateOf(0f) }
    val cancelHint = remember { mutableStateOf(false) }
    /**
     * Message from the permission result; cleared on a successful start, on a mode toggle and on
     * delete.
     */
    val feedback = remember { mutableStateOf<String?>(null) }
    val voice = viewModel.voiceState.collectAsStateWithLifecycle()
    val video = viewModel.videoRecorder.state.collectAsStateWithLifecycle()
    val videoNow by rememberUpdatedState(video.value)
    /**
     * Cancels both recorders without checking the mode, because lifecycle callbacks do not know
     * which one was started; resetting holdingMic also drops the active flag.
     */
    fun cancelCapture() {
        holdingMic.value = false
        viewModel.cancelVoice()
        viewModel.cancelVideoNote()
    }
    /**
     * The capture is not started here: the press that launched the request already got false from
     * startCapture. The success message only appears when every requested permission came back
     * granted.
     */
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.all { it }) {
            feedback.value = uiText(R.string.copy_62574aa33c47, "Готово. Теперь удерживай значок для записи")
        } else {
            feedback.value = uiText(R.string.copy_68a222219efe, "Для записи нужны разрешения камеры и микрофона")
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Any capture in progress is aborted when the screen stops or leaves composition.
    DisposableEffect(viewModel, chat, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                cancelCapture()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Cancelling on dispose as well as on ON_STOP means leaving composition or changing
            // chat also aborts capture.
            cancelCapture()
        }
    }
    /**
     * Returns false without starting when any needed permission is missing. Video mode needs
     * RECORD_AUDIO and CAMERA, voice only RECORD_AUDIO. Example: video mode with the mic granted
     * and the camera denied makes any() true, so both permissions are requested and false is
     * returned.
     */
    fun startCapture(): Boolean {
        val permissions = if (videoMode.value) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
        if (permissions.any {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            micLauncher.launch(permissions)
            return false
        }
        // Clears stale permission text before the hold begins, then snapshots the mode into
        // captureVideo so stopCapture targets the same recorder.
        feedback.value = null
        holdingMic.value = true
        captureVideo.value = videoMode.value
        if (videoMode.value) viewModel.startVideoNote(chat) else viewModel.startVoice(chat)
        return true
    }
    // This goes by the mode at capture start, so toggling mid-hold still finishes or cancels the
    // recorder that was started.
    fun stopCapture(save: Boolean) {
        if (captureVideo.value) {
            if (save) viewModel.finishVideoNote() else viewModel.cancelVideoNote()
        } else {
            if (save) viewModel.finishVoice() else viewModel.cancelVoice()
        }
        holdingMic.value = false
    }

    /**
     * Busy if either recorder is busy; a draft exists if either recorder holds a finished file.
     * Both feed the button enable rule and the preview row.
     */
    val recorderBusy = voice.value.busy || video.value.busy
    val hasDraft = voice.value.voice != null || video.value.video != null

    /**
     * active stays true while holding, while either recorder records, or while one is busy, so the
     * recording layout persists through preparing and finishing. The button stays enabled while
     * holding even if busy, so the release still reaches stopCapture. Otherwise it needs no busy
     * recorder and no draft; for example, a pending voice draft disables it until sent or deleted.
     */
    return ComposerRecording(
        active = holdingMic.value || voice.value.recording || video.value.recording || recorderBusy,
        Button = {
            HoldToRecord(
                video = videoMode.value,
                enabled = enabled &&
                    (holdingMic.value ||
                        !recorderBusy && !hasDraft),
                onToggle = {
                    videoMode.value = !videoMode.value
                    feedback.value = null
                },
                onStart = ::startCapture,
                onFinish = { save -> stopCapture(save) },
                onMovement = { progress, cancel ->
                    recordProgress.value = progress
                    cancelHint.value = cancel
                },
            )
        },
        Indicator = {
            Column(Modifier.fillMaxWidth().testTag("recording-indicator")) {
                // While the recorder is busy a preparing label is shown; the
                // armed cancel zone swaps the timer for an error-toned release
                // hint so letting go now visibly discards.
                val recordingMs = if (videoMode.value) {
                    // Duration follows the currently toggled mode rather than captureVideo.
                    video.value.duration
                } else {
                    voice.value.duration
                }
                // Priority is cancel hint, then busy, then the timer. Example: recordingMs 75500
                // gives 75500/60000 = 1 and (75500/1000)%60 = 15, so the format yields 1:15.
                val stateText = when {
                    cancelHint.value -> uiText(R.string.copy_619e439f49b3, "Отпусти — отмена")

                    recorderBusy -> uiText(R.string.copy_dac4af06f54b, "Подготавливаем…")

                    else -> String.format(
                        uiText(R.string.copy_2f10d094e7de, "%d:%02d  ← Отмена"),
                        recordingMs / 60000,
                        (recordingMs / 1000) % 60,
                    )
                }
                Text(
                    stateText,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (cancelHint.value) {
                        MaterialTheme.colorScheme.error
                    } else {
                        numberInk
                    },
                )
                // The waveform is drawn only in voice mode; video mode relies on the preview
                // instead.
                if (!videoMode.value) {
                    VoiceWave(
                        samples = voice.value.wave,
                        modifier = Modifier.height(12.dp),
                    )
                }
                // The bar width is the drag progress as a fraction of the row, so 0.4 fills 40
                // percent.
                if (recordProgress.value > 0f) {
                    Box(
                        Modifier
                            .fillMaxWidth(recordProgress.value)
                            .height(3.dp)
                            .background(
                                MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
                            ),
                    )
                }
            }
        },
        Preview = {
            val videoDraft = video.value
            // Live preview while recording; once the video is finished the
            // preview disappears. A stop error moves the user straight
            // to the discard/error row.
            if (videoDraft.chat != null && videoDraft.video == null && videoDraft.error == null) {
                // Shown only while the video state has a chat, no finished video and no error, so
                // it vanishes once recording ends or fails.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .testTag("video-note-preview"),
                ) {
                    // The factory builds the TextureView once. Its listener hands the surface
                    // texture to the recorder when it becomes available and passes null when it is
                    // destroyed.
                    AndroidView(
                        factory = { viewContext ->
                            TextureView(viewContext).also { view ->
                                view.surfaceTextureListener =
                                    object : TextureView.SurfaceTextureListener {
                                        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                                            viewModel.videoRecorder.preview(texture)
                                        }

                                        override fun onSurfaceTextureSizeChanged(
                                            texture: SurfaceTexture,
                                            width: Int,
                                            height: Int,
                                        ) {
                                            // Both this callback and the update block call
                                            // updateVideoNotePreview, so size changes and
                                            // recompositions reach the view.
                                            updateVideoNotePreview(view)
                                        }

                                        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                                            viewModel.videoRecorder.preview(null)
                                            // Returning true tells TextureView to release the
                                            // SurfaceTexture itself after this callback.
                                            return true
                                        }

                                        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                                    }
                            }
                        },
                        modifier = Modifier.size(150.dp).clip(RoundedCornerShape(18.dp)),
                        update = { view ->
                            updateVideoNotePreview(view)
                        },
                    )
                    // The switch button appears only while recording with more than one camera. It
                    // is disabled during a switch so repeated taps do not overlap.
                    if (videoDraft.recording && videoDraft.cameraCount > 1) {
                        // The start padding of 154dp places the button just right of the 150dp
                        // preview; the label below uses 158dp.
                        IconButton(
                            onClick = { viewModel.videoRecorder.switchCamera() },
                            modifier = Modifier
                                .padding(start = 154.dp)
                                .align(Alignment.BottomStart)
                                .size(48.dp)
                                .testTag("video-note-switch-camera"),
                            enabled = !videoDraft.switching,
                        ) {
                            Icon(
                                Icons.Outlined.Cameraswitch,
                                contentDescription = null,
                                tint = numberInk,
                            )
                        }
                        videoDraft.cameraLabel?.let { label ->
                            Text(
                                label,
                                modifier = Modifier.padding(start = 158.dp, top = 8.dp),
                                color = numberInk,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
            val error = videoDraft.error ?: voice.value.error
            if (error != null || hasDraft || feedback.value != null) {
                // The row appears when there is an error, a draft or feedback. Its text prefers
                // the error (video before voice), then the feedback, then the ready message.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        error ?: feedback.value ?: uiText(R.string.copy_db57c442a3c0, "Запись готова"),
                        modifier = Modifier.weight(1f),
                        color = numberInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Send picks the video note when a finished video exists and the voice note
                    // otherwise; it is disabled while either recorder is busy.
                    if (hasDraft) {
                        TextButton(
                            onClick = {
                                if (video.value.video != null) viewModel.sendVideoNote() else viewModel.sendVoice()
                            },
                            enabled = !recorderBusy,
                        ) {
                            Text("Отправить")
                        }
                    }
                    // Delete cancels both recorders and clears feedback, which hides this row once
                    // no error or draft remains.
                    TextButton(
                        onClick = {
                            viewModel.cancelVoice()
                            viewModel.cancelVideoNote()
                            feedback.value = null
                        },
                        enabled = !recorderBusy,
                    ) {
                        Text("Удалить")
                    }
                }
            }
        },
    )
}
