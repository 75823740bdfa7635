/*
 * Renders a square video-note message bubble. A VideoNotePlayback is remembered per video and
 * holds the playback state, while a HoleVideoView hosted through AndroidView draws the poster or
 * the video inside artwork loaded on the IO dispatcher. A LaunchedEffect rechecks whether the file
 * exists each time the photo-update flow or this note's transfer state changes; while the file is
 * missing, it asks videoNoteReconcile for a stored state that drives the spinner and the status
 * text. Surface and play-button taps request the video surface and toggle playback, seek-bar taps
 * seek by fraction, and the corner button swaps the inline view for VideoFullscreen.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoTransfers
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.media.VideoNotePlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * highlight is read only while drawing, so a changing value redraws the rim sweep without
 * recomposing. A null onLongClick leaves long press unhandled on every control.
 */
@Composable
fun VideoNoteBubble(video: VideoNote, highlight: (() -> Float)? = null, onLongClick: (() -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    // Keyed on video, so a new note gets a fresh player. The DisposableEffect below is keyed on
    // playback, so its onDispose closes the old player when this one is replaced.
    val playback = remember(video) { VideoNotePlayback(context, scope, video) }
    var fullscreen by remember(video) { mutableStateOf(false) }
    // Gates enableVideo in the AndroidView update. Clicks and the fullscreen button set it;
    // ON_STOP and a missing file clear it.
    var videoRequested by remember(video) { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Playback stops when the screen stops and closes when the bubble leaves composition. Clearing
    // videoRequested on stop keeps the surface from re-enabling on return.
    DisposableEffect(playback, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                playback.stop()
                videoRequested = false
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            playback.close()
        }
    }
    // Stays null until the artwork loads, and until then neither the video view nor the highlight
    // is drawn.
    val hole by produceState<HoleArtwork?>(null) { value = withContext(Dispatchers.IO) { videoNoteArtLoad(context) } }
    val photoUpdate by PhotoFiles.updates.collectAsStateWithLifecycle()
    var poster by remember(video) { mutableStateOf<Bitmap?>(null) }
    var available by remember(video) { mutableStateOf(false) }
    var storedState by remember(video) { mutableStateOf<String?>(null) }
    var stateReady by remember(video) { mutableStateOf(false) }
    val photoStates by PhotoTransfers.state.collectAsStateWithLifecycle()
    // photoUpdate and this id's transfer state are keys, so any update or transfer change re-runs
    // the file check.
    LaunchedEffect(video, photoUpdate, photoStates[video.id]) {
        available = withContext(Dispatchers.IO) { videoNoteFileExists(context, video) }
        // The reconcile call runs only when the file is absent. stateReady is false on the first
        // pass and true on every later pass, so the call can tell whether an earlier check has
        // completed.
        if (!available) storedState = withContext(Dispatchers.IO) { videoNoteReconcile(context, video, stateReady) }
        stateReady = true
        // The poster is fetched once per video. A failed thumbnail leaves it null, so the next run
        // of this effect tries again.
        if (available && poster == null) poster = runCatching { playback.thumbnail() }.getOrNull()
        // A file that has disappeared must not keep playing or keep a live surface.
        if (!available) { playback.stop(); videoRequested = false }
    }
    Column(Modifier.widthIn(max = 300.dp).testTag("video-note-message"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
            // While fullscreen is on, the inline view leaves composition and onRelease disables
            // its video. update re-runs whenever the state it reads changes, and it marks the view
            // as moving once playback has started or the position is past zero.
            hole?.let { holeArtwork -> if (!fullscreen) AndroidView(
                factory = { ctx -> HoleVideoView(ctx, holeArtwork, playback) }, modifier = Modifier.fillMaxSize(),
                onRelease = { it.disableVideo() },
                update = { view ->
                    view.poster = poster
                    view.moving = playback.playing || playback.position > 0
                    view.videoRatio = playback.ratio
                    if (videoRequested) view.enableVideo() else view.disableVideo()
                    view.update()
                }
            )
                // saveLayer isolates the rim. The SrcIn gradient keeps the white band only where
                // the rim is opaque, and restore composites the result over the video.
                if (highlight != null) Canvas(Modifier.fillMaxSize()) {
                    drawContext.canvas.saveLayer(Rect(0f, 0f, size.width, size.height), Paint())
                    drawImage(holeArtwork.rim.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                    // highlight 0 gives an offset of -0.4 widths, so the band, a quarter width
                    // wide, ends off the left edge. highlight 1 gives 1.4 widths, past the right
                    // edge. The sweep therefore enters and leaves the frame completely.
                    val offset = -size.width * 0.4f + highlight() * size.width * 1.8f
                    drawRect(
                        Brush.linearGradient(
                            listOf(Color.Transparent, Color.White, Color.Transparent),
                            Offset(offset, 0f), Offset(offset + size.width * 0.25f, size.height)
                        ), blendMode = BlendMode.SrcIn
                    )
                    drawContext.canvas.restore()
                } }
            // The surface stays enabled for long press even when the file is missing, but clicks
            // do nothing until the file is available and not loading.
            Box(Modifier.fillMaxSize().testTag("video-note-surface")
                .combinedClickable(enabled = available || onLongClick != null, onLongClickLabel = uiText(
                    R.string.video_message_actions,
                    "Действия с сообщением"),
                    onLongClick = onLongClick,
                    onClick = {
                        if (available && !playback.loading) {
                            // The request is set before toggling, so the next update enables the
                            // video surface for the playback that toggleWhenReady starts.
                            videoRequested = true
                            playback.toggleWhenReady()
                        }
                    }))
            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth(0.76f).padding(bottom = 32.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Repeats the surface handlers, so the play button behaves exactly like a tap on
                // the video.
                Box(Modifier
                    .size(42.dp)
                    .testTag("video-note-play")
                    .combinedClickable(
                        enabled = available || onLongClick != null,
                        onLongClickLabel = uiText(
                            R.string.video_message_actions,
                            "Действия с сообщением"
                        ),
                        onLongClick = onLongClick,
                        onClick = {
                            if (available && !playback.loading) {
                                videoRequested = true
                                playback.toggleWhenReady()
                            }
                        }
                    ),
                    contentAlignment = Alignment.Center) {
                    // The glyph follows playback.playing, so it flips when toggleWhenReady
                    // actually starts or stops playback, not at tap time.
                    AnimatedPlaybackGlyph(playing = playback.playing, tint = Color.White, playLabel = uiText(R.string.media_feedback_play_video, "Воспроизвести видео"))
                }
                Canvas(
                    Modifier
                        .weight(1f)
                        .height(28.dp)
                        .testTag("video-note-seek")
                        .pointerInput(video, onLongClick != null) {
                            // Keys restart detection only when the note changes or long press is
                            // turned on or off. currentOnLongClick supplies the latest lambda
                            // without a restart. A tap at x=150 on a 300px bar seeks to 0.5.
                            detectTapGestures(
                                onLongPress = if (onLongClick != null) { _ -> currentOnLongClick?.invoke() } else null,
                                onTap = { tap -> if (available && size.width > 0) playback.seek(tap.x / size.width) }
                            )
                        }
                ) {
                    val middle = size.height / 2f
                    drawLine(Color.White.copy(alpha = 0.45f), Offset(0f, middle), Offset(size.width, middle), 6.dp.toPx(), StrokeCap.Round)
                    // The filled end is width × position / durationMs. For example, 15000 ms of
                    // 30000 on a 200px bar ends at 100px.
                    drawLine(
                        Color(0xFF4BA6DF),
                        Offset(0f, middle),
                        Offset(size.width * playback.position / video.durationMs, middle),
                        6.dp.toPx(),
                        StrokeCap.Round
                    )
                }
                // Shows elapsed time once playback has moved, and the total length before that.
                val shown = if (playback.position > 0) playback.position else video.durationMs
                // Integer minutes and zero-padded seconds. For example, 75000 ms gives 1:15.
                Text(String.format("%d:%02d", shown / 60_000, (shown / 1000) % 60), Modifier.padding(start = 8.dp), color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
            // Offered only for a file that exists. The click sets both flags, so the fullscreen
            // view starts with video enabled.
            if (available) Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .sizeIn(minWidth = 64.dp, minHeight = 48.dp)
                    .testTag("video-note-fullscreen")
                    .combinedClickable(
                        onLongClickLabel = uiText(
                            R.string.video_message_actions,
                            "Действия с сообщением"
                        ),
                        onLongClick = onLongClick,
                        onClick = {
                            fullscreen = true
                            videoRequested = true
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The visible glyph gets a spoken description through semantics, since the
                // character alone says nothing to accessibility services.
                Text(
                    "\u26f6",
                    Modifier.semantics { contentDescription = uiText(R.string.media_feedback_9e1a5591dd09, "Развернуть видеодырку") },
                    color = Color.White,
                    fontSize = 28.sp
                )
            }
            // The spinner shows while loading or until the stored state says the note will not arrive.
            if (playback.loading || !(available || storedState in setOf("invalid", "discarded", "unavailable"))) {
                // Sits centred over the whole square, above the controls drawn earlier.
                SignalTapeProgress(Modifier.align(Alignment.Center).width(100.dp))
            }
        }
        // A transfer-state message for this id takes precedence. Otherwise, the stored state picks
        // the text, and null and unrecognised states share the same resource.
        if (!available) Text(
            photoStates[video.id] ?: when (storedState) { null -> uiText(R.string.copy_f275c76eee88, "Получаем видеодырку…"); "invalid" -> uiText(R.string.copy_06112a1e080c, "Запись не прошла проверку"); "discarded" -> uiText(R.string.copy_d3a870f90ca4, "Запись удалена"); "unavailable" -> uiText(R.string.copy_700717579bcc, "Запись уже недоступна. Попроси отправить заново"); else -> uiText(R.string.copy_f275c76eee88, "Получаем видеодырку…") }, style = MaterialTheme.typography.bodySmall
        )
        // Playback errors appear under the bubble, whether or not the file is available.
        playback.error?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    // Drawn outside the Column. The close callback only resets fullscreen, so videoRequested stays
    // true and the inline view comes back with video enabled.
    if (fullscreen) VideoFullscreen(playback, video.durationMs, poster, { fullscreen = false })
}

