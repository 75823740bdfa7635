/*
 * Compose UI for chat video clips: a bubble that shows a received clip and opens it fullscreen
 * with save and share buttons, and a dialog that previews a recorded draft before sending. Both
 * build a VideoNotePlayback per clip id, stop it when the lifecycle reaches ON_STOP and close it
 * when the effect is disposed. The bubble recomputes its ready, loading and unavailable state
 * whenever PhotoFiles.updates or this clip's PhotoTransfers entry changes. Save and share both go
 * through exportClip, whose shared exporting flag lets only one export run at a time.
 */
package com.welrilio.messenger.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoTransfers
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNotePlayback
import com.welrilio.messenger.media.exportVideo
import com.welrilio.messenger.media.videoShareIntent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable fun VideoClipBubble(video: VideoClip, onLongClick: (() -> Unit)? = null) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Keyed on video.id, so a different clip gets a new player and the DisposableEffect below closes
  // the old one.
  val playback = remember(video.id) { VideoNotePlayback(context, scope, video) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  var playing by remember(video.id) { mutableStateOf(false) }
  var poster by remember(video.id) { mutableStateOf<Bitmap?>(null) }
  var ready by remember(video.id) { mutableStateOf(false) }
  var loading by remember(video.id) { mutableStateOf(true) }
  var unavailable by remember(video.id) { mutableStateOf<String?>(null) }
  // Kept as a plain MutableState rather than a delegate so exportClip can read and reset it from
  // its coroutine.
  val exporting = remember(video.id) { mutableStateOf(false) }
  var exportMessage by remember(video.id) { mutableStateOf<String?>(null) }
  val changedFiles by PhotoFiles.updates.collectAsStateWithLifecycle()
  val state by PhotoTransfers.state.collectAsStateWithLifecycle()
  // Keyed on playback and lifecycle: when either changes, onDispose removes the old observer and
  // closes the old player before the new pair is registered.
  DisposableEffect(playback, lifecycle) {
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) playback.stop() }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer); playback.close() }
  }
  // Re-runs when the clip, the changed-file updates or this clip's transfer entry change; a pass
  // still running is cancelled when the keys change.
  LaunchedEffect(video, changedFiles, state[video.id]) {
    ready = withContext(Dispatchers.IO) { videoFileExists(context, video) }
    // The stored value is read only when the file check failed.
    val stored = if (ready) null else withContext(Dispatchers.IO) { storedMediaValue(context, video) }
    // Loading ends only when the file is ready or the stored value is one of four final values.
    // For example, "invalid" sets loading to false and shows the failed-check text, while null
    // keeps loading true and shows the transfer state or the receiving text.
    loading = !(ready || stored in setOf("invalid", "unavailable", "discarded", "saved"))
    unavailable = if (ready) null else when (stored) {
      "invalid" -> uiText(R.string.media_feedback_425784dbe645, "Видео не прошло проверку")
      "unavailable", "discarded", "saved" -> uiText(R.string.media_feedback_2309332b521d, "Видео недоступно. Попроси отправить его ещё раз")
      else -> state[video.id] ?: uiText(R.string.media_feedback_47a1f071810a, "Получаем видео…")
    }
    // The poster is fetched once per clip; a failing thumbnail call leaves it null.
    if (ready && poster == null) poster = runCatching { playback.thumbnail() }.getOrNull()
    // If the file is no longer ready, playback stops and the fullscreen view closes.
    if (!ready) { playback.stop(); playing = false }
  }
  // Up to Android 9 saving to the gallery needs the WRITE_EXTERNAL_STORAGE permission.
  val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) exportClip(scope, exporting, { exportMessage = it }, context, video, playback, share = false)
    else exportMessage = uiText(R.string.media_feedback_8845ae5d9d44, "Для сохранения в галерею нужен доступ к памяти")
  }
  // Tapping the card sets playing, which opens the fullscreen view below, and starts playback.
  VideoFilmCard(playback.ratio, poster, video.durationMs, video.caption, ready, loading, unavailable, onLongClick) {
    playing = true
    playback.playWhenReady()
  }
  // Dismissing only pauses the player; it stays open until the effect is disposed.
  if (playing) VideoFullscreen(playback, video.durationMs, poster, onDismiss = { playing = false; playback.pause() }) {
    // On API 28 and lower without the storage permission, this asks for it first, and the launcher
    // above exports only if it is granted.
    IconButton(
      onClick = {
        val needsStorage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
          ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        if (needsStorage) permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else exportClip(scope, exporting, { exportMessage = it }, context, video, playback, share = false)
      },
      enabled = !exporting.value
    ) { saveIcon() }
    // Sharing does not check the storage permission.
    IconButton(onClick = { exportClip(scope, exporting, { exportMessage = it }, context, video, playback, share = true) }, enabled = !exporting.value) {
      shareIcon()
    }
  }
  // One dialog shows both success and failure messages, and either way of dismissing it clears the
  // message.
  exportMessage?.let { message ->
    ShumAlertDialog(onDismissRequest = { exportMessage = null }, confirmButton = { TextButton(onClick = { exportMessage = null }) { okLabel() } }, text = { Text(message) })
  }
}

/**
 * Exports the clip at playback.quality, then either opens a share chooser or reports that it was
 * saved, using exporting as a single-flight guard.
 */
private fun exportClip(
  scope: CoroutineScope,
  exporting: MutableState<Boolean>,
  message: (String?) -> Unit,
  context: android.content.Context,
  video: VideoClip,
  playback: VideoNotePlayback,
  share: Boolean,
) {
  // This guard also covers fast taps that arrive before the buttons recompose as disabled.
  if (exporting.value) return
  exporting.value = true
  // Clears the previous message so an old result is not shown during a new export.
  message(null)
  scope.launch {
    try {
      val uri = context.exportVideo(video, playback.quality, share)
      // The chooser gets FLAG_GRANT_READ_URI_PERMISSION so the receiving app can read the exported
      // uri.
      if (share) context.startActivity(Intent.createChooser(videoShareIntent(uri), uiText(R.string.media_feedback_9023fa728090, "Поделиться видео")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
      else message(uiText(R.string.media_feedback_ea19fdbf8db8, "Сохранено в галерею · Movies/shumIM"))
    } catch (e: CancellationException) {
      // Cancellation is rethrown so a cancelled scope ends quietly instead of showing the failure
      // message.
      throw e
    } catch (_: Exception) {
      message(uiText(R.string.media_feedback_6db34c03fad1, "Не удалось сохранить видео. Проверь свободное место и повтори"))
    } finally {
      // Runs after success, failure or cancellation, so the buttons are re-enabled in every case.
      exporting.value = false
    }
  }
}

/**
 * Shows the send sheet for the view model's video draft, with a preview player built from the
 * draft when there is one.
 */
@Composable fun VideoDraftDialog(viewModel: ChatViewModel) {
  val draft by viewModel.videoDraft.collectAsStateWithLifecycle()
  val busy by viewModel.videoBusy.collectAsStateWithLifecycle()
  val sending by viewModel.videoSending.collectAsStateWithLifecycle()
  val status by viewModel.videoStatus.collectAsStateWithLifecycle()
  val error by viewModel.videoError.collectAsStateWithLifecycle()
  // Nothing is composed while there is no draft, no busy state and no error.
  if (draft == null && !busy && error == null) return
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Stays null while the draft is absent, for example while it is still busy, so every later use
  // is null-safe.
  val playback = remember(draft?.id) { draft?.let { VideoNotePlayback(context, scope, it) } }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  DisposableEffect(playback, lifecycle) {
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) playback?.stop() }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer); playback?.close() }
  }
  var poster by remember(draft?.id) { mutableStateOf<Bitmap?>(null) }
  // Reloads the poster whenever the player changes; a failure gives null.
  LaunchedEffect(playback) { poster = playback?.let { runCatching { it.thumbnail() }.getOrNull() } }
  val caption = draft?.caption.orEmpty()
  // details, for example durationMs 75500 and size 3145728, renders "1:15 · 3.0 МБ". Errors from
  // the view model take precedence over playback.error, and sending pauses the preview first.
  VideoSendSheet(
    caption = caption,
    onCaption = viewModel::editVideoCaption,
    ready = draft != null,
    busy = busy,
    sending = sending,
    status = status,
    error = error ?: playback?.error,
    details = draft?.let { uiText(R.string.media_feedback_aaa7835c9d36, "%d:%02d · %.1f МБ").format(it.durationMs / 60000, (it.durationMs / 1000) % 60, it.size / 1_048_576f) },
    onClose = viewModel::cancelVideoDraft,
    onSend = { playback?.pause(); viewModel.sendVideoDraft() },
    preview = { playback?.let { VideoViewport(it, poster, Modifier.fillMaxSize()) } },
    controls = { playback?.let { draft?.let { clip -> VideoPlayerControls(it, clip.durationMs, enabled = !busy, playTag = "preview-video-play") } } },
  )
}

/**
 * White icons for the fullscreen toolbar buttons in VideoClipBubble.
 */
@Composable private fun saveIcon() = Icon(Icons.Filled.Download, uiText(R.string.copy_b4d30cae5289, "Сохранить"), tint = Color.White)

@Composable private fun shareIcon() = Icon(ShumIcons.Share, uiText(R.string.copy_43e432cad078, "Поделиться"), tint = Color.White)

@Composable private fun okLabel() = Text(uiText(R.string.copy_0a1990523b93, "ОК"))
