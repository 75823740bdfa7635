/*
 * Draws a call's video area. The remote feed fills the pane, or a backdrop with the peer's avatar
 * and a notice replaces it when the peer's camera is off. A draggable self preview with a
 * camera-switch control sits on top. CallVideoPane takes media from AudioCalls.videoMedia and
 * flags from CallUi, and passes each feed to VideoSurface, which puts a CallVideoView inside an
 * AndroidView and attaches it to the matching sink of CallVideo. The preview's place is kept in
 * the caller's VideoPreviewPosition as 0..1 fractions, so it is rescaled whenever the pane's size
 * changes, and drags write back into it.
 */
package com.welrilio.messenger.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlin.math.roundToInt

@Composable
fun CallVideoPane(
    calls: AudioCalls,
    call: CallUi,
    modifier: Modifier = Modifier.height(300.dp),
    position: VideoPreviewPosition,
    edgeToEdge: Boolean = false,
) {
    // Without video media the function returns before emitting anything, so the pane takes no
    // space at all.
    val video = calls.videoMedia ?: return
    // BoxWithConstraints exposes maxWidth and maxHeight, which size the avatar, the preview and
    // its travel range below.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .then(if (edgeToEdge) Modifier else Modifier.clip(RoundedCornerShape(16.dp)).border(1.dp, CallPaper.copy(alpha = 0.4f), RoundedCornerShape(16.dp)))
            .background(CallInk)
            .testTag("call-video-pane"),
    ) {
        if (call.video.remote) {
            VideoSurface(video, local = false, mirror = false, modifier = Modifier.fillMaxSize(), fill = edgeToEdge)
        } else {
            CallBackdrop(Modifier.matchParentSize())
            // The avatar is 40% of the width, capped at 150dp: a 300dp-wide pane gives 120dp, and
            // a 400dp-wide pane gives 150dp.
            val size = (maxWidth * 0.4f).coerceAtMost(150.dp)
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 24.dp)
                    .padding(bottom = if (edgeToEdge) 130.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CallAvatar(call, diameter = size)
                Text(
                    uiText(R.string.copy_0f7896b62352, "Камера собеседника выключена"),
                    color = CallPaper,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The preview is a third of the pane, clamped to 48..90dp wide and 48..120dp high. The
        // lower clamp wins on tiny panes: 120dp wide gives 48dp, not 40dp. A 300dp-tall pane gives
        // 100dp.
        val previewWidth = (maxWidth / 3).coerceAtMost(90.dp).coerceAtLeast(48.dp)
        val previewHeight = (maxHeight / 3).coerceAtMost(120.dp).coerceAtLeast(48.dp)
        // Edge to edge, the preview area starts below the status bar plus 76dp of room. Otherwise
        // it starts after a plain 10dp margin.
        val statusSafe = if (edgeToEdge) {
            WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 76.dp
        } else {
            10.dp
        }
        // Pixel range the self preview can travel; its position is kept as a 0..1 fraction of it.
        val boundsWidth = with(LocalDensity.current) {
            (maxWidth - previewWidth - 20.dp).toPx()
        }.coerceAtLeast(0f)
        // Vertical travel subtracts the top offset and the 10dp bottom padding. It is clamped at
        // zero when the pane is too short to move the preview at all.
        val boundsHeight = with(LocalDensity.current) {
            (maxHeight - previewHeight - statusSafe - 10.dp).toPx()
        }.coerceAtLeast(0f)
        if (call.video.local) {
            Box(
                Modifier
                    .padding(start = 10.dp, top = statusSafe, end = 10.dp, bottom = 10.dp)
                    .offset { IntOffset((position.x * boundsWidth).roundToInt(), (position.y * boundsHeight).roundToInt()) }
                    .size(previewWidth, previewHeight)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, CallLime, RoundedCornerShape(8.dp))
                    .pointerInput(call.id, boundsWidth, boundsHeight) {
                        // The keys restart gesture detection when the call or either bound
                        // changes, so the lambda never divides by a stale range.
                        detectDragGestures { change, drag ->
                            change.consume()
                            // Pixel deltas are turned into fractions of the travel range. With a
                            // 360dp-wide pane the range is 360-90-20=250dp, so a drag of a quarter
                            // of that moves x by 0.25. Clamping to 0..1 keeps the preview inside
                            // the pane, and a zero range skips the update rather than dividing by
                            // zero.
                            if (boundsWidth > 0f) position.x = (position.x + drag.x / boundsWidth).coerceIn(0f, 1f)
                            if (boundsHeight > 0f) position.y = (position.y + drag.y / boundsHeight).coerceIn(0f, 1f)
                        }
                    }
                    .testTag("call-self-preview"),
                contentAlignment = Alignment.TopStart,
            ) {
                // The local feed is mirrored only while the front camera is active.
                VideoSurface(video, local = true, mirror = call.video.front, modifier = Modifier.fillMaxSize())
                call.video.lensLabel?.let { label ->
                    Text(
                        text = label,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .background(CallInk.copy(alpha = 0.65f))
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                            .testTag("call-camera-lens"),
                        color = CallPaper,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
                // Switching is allowed only in a live call with local video on, no switch already
                // running, and more than one lens to choose from.
                CallControl(
                    CallGlyph.SWITCH_CAMERA,
                    uiText(R.string.copy_f990b6149d27, "Сменить камеру"),
                    calls::switchCamera,
                    tag = "switch-call-camera",
                    enabled = call.live && call.video.local && !call.switchingCamera && call.video.lensCount > 1,
                    state = when {
                        // The state label prefers the switching notice, then the lens label, and
                        // only then a front or rear fallback.
                        call.switchingCamera -> uiText(R.string.copy_9f615379f70b, "Переключается")
                        else -> call.video.lensLabel ?: if (call.video.front) {
                            uiText(R.string.copy_8e3f973f3efe, "Фронтальная")
                        } else {
                            uiText(R.string.copy_31773ddb618d, "Задняя")
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomEnd),
                )
            }
        }
    }
}

@Composable
fun VideoSurface(
    video: CallVideo,
    local: Boolean,
    mirror: Boolean,
    modifier: Modifier,
    fill: Boolean = false,
) {
    // The local flag picks which stream of CallVideo feeds this surface.
    val sink = if (local) video.localSink else video.remoteSink
    // The factory runs once per view: it applies mirroring and attaches the renderer to the sink.
    // Update reapplies mirror and fill on every recomposition. On release the renderer is detached
    // from the sink before it is itself released.
    AndroidView(
        modifier = modifier.testTag(if (local) "call-video-local" else "call-video-remote"),
        factory = { context -> CallVideoView(context, video.egl).also { it.mirror(mirror); sink.attach(it) } },
        update = { renderer ->
            renderer.mirror(mirror)
            renderer.fill(fill)
        },
        onRelease = { renderer -> sink.detach(renderer); renderer.release() },
    )
}
