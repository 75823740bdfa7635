/*
 * Builds the Compose UI for voice messages: a remembered playback controller, a waveform drawing,
 * a message bubble and a recording draft dialog. VoiceBubble reads the shared VoicePlayback state,
 * keeps only the part that belongs to its own voice, and turns position and duration into a
 * progress fraction that VoiceWave draws. Taps, drags and accessibility actions go back to the
 * same playback through seek and toggle. Playback is stopped from several places: lifecycle stop,
 * leaving composition, a live call, a missing file, or a disabled bubble. The dialog only mirrors
 * the view model's voice state and forwards button presses to it.
 */
package com.welrilio.messenger.ui

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoTransfers
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.media.VoiceEnvelope
import com.welrilio.messenger.media.VoicePlayback
import com.welrilio.messenger.media.VoicePlaybackState
import com.welrilio.messenger.media.VoiceWaveformCache
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates one VoicePlayback per key, so a new key builds a new instance. Because the
 * DisposableEffect is keyed on playback, the old instance's observer is removed and that instance
 * is stopped before the new one takes over.
 */
@Composable fun rememberVoicePlayback(key: Any): VoicePlayback {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playback = remember(key) { VoicePlayback(context, scope) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(playback, lifecycle) {
        // Only ON_STOP is handled, so returning to the foreground does not resume playback by
        // itself.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) playback.stop() }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            playback.stop()
        }
    }
    // Во время активного звонка воспроизведение останавливается.
    LaunchedEffect(playback) {
        // Collects for as long as the effect lives. Every emission whose live flag is true stops
        // playback, while null or non-live states leave it alone.
        AudioCalls.get(context).state.collect { call ->
            if (call?.live == true) playback.stop()
        }
    }
    val updatesState = PhotoFiles.updates.collectAsStateWithLifecycle()
    // derivedStateOf recomposes only when the selected voice changes, not on every position or
    // loading update in playback.state.
    val current by remember(playback) { derivedStateOf { playback.state.voice } }
    val audio = current
    val localUpdate = updatesState.value
    // Проигрыватель останавливается, если выбранная запись больше недоступна.
    LaunchedEffect(playback, audio, localUpdate) {
        val selected = current ?: return@LaunchedEffect
        // The presence check runs on the IO dispatcher to keep file access off the main thread.
        val ready = withContext(Dispatchers.IO) { voicePresent(context, selected) }
        // The selection is checked again after the IO call, because the user may have picked
        // another voice during the check and that one must not be stopped.
        if (!ready && playback.state.voice == selected) playback.stop()
    }
    return playback
}

@Composable fun VoiceWave(samples: List<Int>, progress: Float = 0f, modifier: Modifier = Modifier) {
    val active = MaterialTheme.colorScheme.primary
    val idle = LocalContentColor.current.copy(alpha = 0.38f)
    // The trace is recomputed only when the samples list changes, not on each progress update.
    val trace = remember(samples) { VoiceEnvelope.trace(samples) }
    val fraction by rememberUpdatedState(progress)
    // The path is built inside drawWithCache, so it is rebuilt only when the size or the captured
    // values change. Progress is read through rememberUpdatedState inside onDrawBehind, so moving
    // the progress redraws the wave without rebuilding the path.
    Box(modifier.fillMaxWidth().heightIn(min = 24.dp).drawWithCache {
        val width = size.width
        val height = size.height
        val middle = height / 2f
        // This is the vertical amplitude: half the height minus a 4dp margin, clamped at zero. For
        // example, a 28dp height gives 14 - 4 = 10dp on each side of the middle.
        val range = (height / 2f - 4.dp.toPx()).coerceAtLeast(0f)
        val path = Path().apply {
            // The trace is read as alternating x and y values: x is a fraction of the width and y
            // is scaled by range above the middle. Because trace[0] and trace[1] are read
            // unconditionally, at least one pair is expected.
            moveTo(trace[0] * width, middle - trace[1] * range)
            for (i in 2 until trace.size step 2) lineTo(trace[i] * width, middle - trace[i + 1] * range)
        }
        val stroke = Stroke(width = 1.7.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        onDrawBehind {
            // A null result from VoiceEnvelope.fraction is treated as 0, which leaves the whole
            // wave in the idle colour.
            val x = (VoiceEnvelope.fraction(fraction) ?: 0f) * size.width
            drawPath(path, idle, style = stroke)
            // The same path is drawn twice. The second pass is clipped to the interval from 0 to
            // x, so only the played part shows in the primary colour.
            clipRect(left = 0f, top = 0f, right = x, bottom = size.height) { drawPath(path, active, style = stroke) }
            // The cursor line is drawn only after some progress has been made, and it is inset 2dp
            // from the top and bottom.
            if (x > 0f) drawLine(active.copy(alpha = 0.7f), Offset(x, 2.dp.toPx()), Offset(x, size.height - 2.dp.toPx()), 1.dp.toPx())
        }
    })
}

@Composable fun VoiceBubble(
    voice: Voice,
    enabled: Boolean = true,
    playback: VoicePlayback = rememberVoicePlayback(voice),
    footer: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    // The owner id and the PhotoFiles instance are remembered without keys, so they are created
    // once for as long as the bubble stays in composition.
    val owner = remember { DeviceIdentity(context).id }
    val files = remember { PhotoFiles(context, owner) }
    val updatesState = PhotoFiles.updates.collectAsStateWithLifecycle()
    val transfersState = PhotoTransfers.state.collectAsStateWithLifecycle()
    // These holders are keyed on voice, so switching to another message resets presence, status
    // and the repair flag.
    val present = remember(voice) { mutableStateOf(false) }
    val status = remember(voice) { mutableStateOf<String?>(null) }
    val repaired = remember(voice) { mutableStateOf(false) }
    val localUpdate = updatesState.value
    val transfer = transfersState.value[voice.id]
    // Resyncs when the voice, the local file updates or this voice's transfer entry change.
    // firstPass stays true until repaired holds true. The state holders are handed to the sync
    // call, and the UI reads present and status from them.
    LaunchedEffect(voice, localUpdate, transfer) {
        val firstPass = !repaired.value
        withContext(Dispatchers.IO) { voiceBubbleSync(files, voice, context, firstPass, owner, present, status, repaired) }
    }
    val available = present.value
    // A playback state that belongs to another voice is replaced by a default VoicePlaybackState,
    // so this bubble never shows another message's position or error.
    val rawState by remember(playback, voice) { derivedStateOf { playback.state.takeIf { it.voice == voice } ?: VoicePlaybackState() } }
    val state = rawState
    // Пока проигрыватель не знает длительность, используется длительность из сообщения.
    val total = state.durationMs.takeIf { it > 0 } ?: voice.durationMs
    // The position is clamped to the range from 0 to total, and a negative total collapses the
    // range to 0..0. For example, with total 5000 and position 6200, current becomes 5000 and
    // progress becomes 1.0.
    val current = state.position.coerceIn(0, total.coerceAtLeast(0))
    val progress = if (total > 0) current.toFloat() / total else 0f
    // A waveform that needs repair starts as an empty list instead of being drawn as is.
    val displayedWave = remember(voice) {
        mutableStateOf(if (VoiceEnvelope.needsRepair(voice.waveform)) emptyList() else voice.waveform)
    }
    // While the file is absent, the message's own waveform (or an empty list) is shown. Once the
    // file is present, only a waveform that needs repair is replaced from VoiceWaveformCache.
    // Cancellation is rethrown so a restarted effect is not swallowed, and any other failure falls
    // back to an empty wave.
    LaunchedEffect(voice, available, localUpdate) {
        if (!present.value) {
            displayedWave.value = if (VoiceEnvelope.needsRepair(voice.waveform)) emptyList() else voice.waveform
            return@LaunchedEffect
        }
        if (!VoiceEnvelope.needsRepair(voice.waveform)) return@LaunchedEffect
        try { displayedWave.value = VoiceWaveformCache.display(context, owner, voice) } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { displayedWave.value = emptyList() }
    }
    val playing = state.playing
    val loading = state.loading
    // Seeking stays allowed while loading, but toggling does not, so a second start cannot be
    // issued mid-load.
    val canSeek = enabled && available
    val canToggle = enabled && available && !loading
    val title = uiText(R.string.copy_6e700428697d, "Голосовое сообщение")
    val actionTitle = if (playing) uiText(R.string.copy_d086d8918cb3, "Приостановить голосовое") else uiText(R.string.copy_0d7550a67c65, "Прослушать голосовое")
    // Disabling the bubble stops playback only if this voice is the one currently selected in the
    // shared playback.
    LaunchedEffect(enabled) {
        if (!enabled && playback.state.voice == voice) playback.stop()
    }
    // Пузырь сам показывает загрузку, воспроизведение и ошибку.
    Column(Modifier.widthIn(min = 160.dp, max = 210.dp).testTag("voice-message"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(48.dp).clickable(enabled = canToggle, role = Role.Button) {
                    // Проигрывателю передаётся, идёт ли сейчас звонок.
                    val callState = AudioCalls.get(context).state.value
                    // The call state is read as a snapshot at click time rather than observed.
                    playback.toggle(voice, callState?.live == true)
                }.semantics { contentDescription = actionTitle },
                contentAlignment = Alignment.Center,
            ) {
                // The loading indicator replaces the play or pause glyph, and the glyph is dimmed
                // to 0.38 alpha when toggling is not allowed.
                if (loading) SignalTapeProgress(Modifier.size(32.dp, 8.dp)) else Text(if (playing) "Ⅱ" else "▶", fontSize = 25.sp, color = MaterialTheme.colorScheme.primary.copy(alpha = if (canToggle) 1f else 0.38f))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                VoiceWave(displayedWave.value, progress, Modifier.height(28.dp).testTag("voice-seek").semantics {
                    contentDescription = title
                    stateDescription = "${voiceTime(current)} / ${voiceTime(total)}"
                    progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                    if (!canSeek) disabled()
                    // This lets accessibility services seek. It returns false when seeking is not
                    // allowed or when VoiceEnvelope.fraction rejects the value.
                    setProgress { fraction -> if (canSeek && VoiceEnvelope.fraction(fraction) != null) { playback.seek(voice, fraction); true } else false }
                }.pointerInput(voice, playback, canSeek) { if (canSeek) detectTapGestures { point -> if (size.width > 0) playback.seek(voice, point.x / size.width) } }.pointerInput(voice, playback, canSeek) {
                    // Dragging seeks both at the start of the drag and on every horizontal move,
                    // so the position follows the finger.
                    if (canSeek) detectHorizontalDragGestures(
                        onDragStart = { point -> if (size.width > 0) playback.seek(voice, point.x / size.width) },
                        onHorizontalDrag = { change, _ -> if (size.width > 0) playback.seek(voice, change.position.x / size.width) },
                    )
                })
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // Shows the elapsed time while playing or once any progress exists, and the
                    // full length otherwise. For example, an unplayed 65000 ms message shows 1:05.
                    Text(voiceTime(if (playing || current > 0) current else total), fontSize = 11.sp)
                    footer?.invoke()
                }
            }
        }
        // Transfer progress text takes priority over the status message while the file is absent.
        if (!available) {
            val incomingProgress = transfersState.value[voice.id]
            // The progress bar is hidden for the three final statuses, and it animates only while
            // a transfer entry exists for this voice.
            if (status.value !in setOf("unavailable", "invalid", "discarded")) {
                SignalTapeProgress(Modifier.fillMaxWidth().padding(vertical = 4.dp), animate = incomingProgress != null)
            }
            Text(
                incomingProgress
                    ?: when (status.value) {
                        "unavailable" -> uiText(R.string.copy_700717579bcc, "Запись уже недоступна. Попроси отправить заново")
                        "invalid" -> uiText(R.string.copy_06112a1e080c, "Запись не прошла проверку")
                        "discarded" -> uiText(R.string.copy_d3a870f90ca4, "Запись удалена")
                        else -> uiText(R.string.copy_2633a70e253d, "Получаем запись…")
                    },
                fontSize = 12.sp,
            )
        }
        state.error?.let { Text(it, fontSize = 12.sp) }
    }
}

/**
 * Integer division truncates, and minutes are not capped at 59. For example, 65400 ms becomes 1:05
 * and 3725000 ms becomes 62:05.
 */
private fun voiceTime(ms: Int): String = "%d:%02d".format(ms / 60_000, (ms / 1_000) % 60)

@Composable fun VoiceDraftDialog(viewModel: ChatViewModel) {
    val state by viewModel.voiceState.collectAsStateWithLifecycle()
    val draft = state
    // The && binds tighter, so the dialog is hidden when there is no chat, or while a finished
    // recording is busy being handled.
    if (draft.chat == null || draft.busy && draft.voice != null) return
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(viewModel, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // A configuration change such as rotation does not stop recording. If the context
                // is not an Activity, the check yields false and recording stops on ON_STOP.
                val changingConfiguration = (context as? Activity)?.isChangingConfigurations == true
                if (!changingConfiguration) viewModel.stopVoice()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Dismissing outside the buttons is ignored while busy. The confirm slot shows Done while
    // recording, Send once a voice exists, and nothing otherwise.
    ShumAlertDialog(
        onDismissRequest = { if (!draft.busy) viewModel.cancelVoice() },
        confirmButton = {
            if (draft.recording) ShumSettingsButton({ viewModel.stopVoice() }) { Text(uiText(R.string.copy_da2337d029c3, "Готово")) }
            else if (draft.voice != null) ShumSettingsButton({ viewModel.sendVoice() }, enabled = !draft.busy) { Text(uiText(R.string.action_send, "Отправить")) }
        },
        dismissButton = { ShumSettingsButton({ viewModel.cancelVoice() }, enabled = !draft.busy, secondary = true) { Text(uiText(R.string.action_cancel, "Отмена")) } },
        title = { Text(uiText(R.string.copy_09bac2659329, "Голосовое сообщение")) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val voice = draft.voice
                // A finished recording is shown as a VoiceBubble with its own default playback.
                // Otherwise the live waveform and a status line are shown.
                if (voice != null) VoiceBubble(voice, enabled = !draft.busy) else {
                    VoiceWave(draft.wave)
                    Text(
                        when {
                            // The recording text takes precedence over the busy text when both
                            // flags are set.
                            draft.recording -> uiText(R.string.copy_900a5e39aee9, "Записываем · {0}", voiceTime(draft.duration))
                            draft.busy -> uiText(R.string.copy_2e70cef71dcf, "Сохраняем запись…")
                            else -> uiText(R.string.copy_b035f5762afa, "Запись остановлена")
                        },
                    )
                    if (draft.busy) SignalTapeProgress(Modifier.fillMaxWidth())
                }
                draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
