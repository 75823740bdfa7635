/*
 * Draws the handshake gesture as a still icon, and plays it as a full-screen overlay with timed
 * haptic pulses. The overlay reads gesture preferences once per request. When effects are off or
 * system animators are disabled, it shows only the title and closes after 1,400 ms. Otherwise it
 * advances a millisecond clock from frame timestamps up to 2,600 ms, and the canvas redraws from
 * that clock. Back press, the close button, the host reaching ON_STOP and the clock's end all call
 * the latest onClose, while every touch is consumed so the content below stays inert.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrilio.messenger.gestures.GestureFeedback
import com.welrilio.messenger.gestures.GestureHaptic
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.gestures.GesturePreferences
import com.welrilio.messenger.gestures.displayTitle
import kotlinx.coroutines.delay

@Composable
fun HandshakeGestureIcon(modifier: Modifier = Modifier) {
    val sprite = rememberArtwork("gestures-presence/handshake.webp").value
    val renderer = remember(sprite) { sprite?.let(::HandshakeRenderer) }
    Canvas(
        modifier.semantics { contentDescription = GestureKind.HANDSHAKE.displayTitle },
    ) {
        // Renders the fixed frame at 1,000 ms; nothing is drawn until the artwork has loaded and a
        // renderer exists.
        renderer?.draw(drawContext.canvas.nativeCanvas, size.width, size.height, 1_000f, true)
    }
}

@Composable
fun HandshakeGestureOverlay(
    request: GesturePlayback,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val lifecycle = owner.lifecycle
    // Effects keyed on request call the newest onClose through this state without being restarted
    // when the caller passes a new lambda.
    val closeAction = rememberUpdatedState(onClose)
    // Keyed on request, so each new playback re-reads preferences, and the reduced choice below
    // stays fixed for that playback.
    val snapshot = remember(request) { GesturePreferences.read(context) }
    val reduced = remember(request) {
        !snapshot.effects || !ValueAnimator.areAnimatorsEnabled()
    }
    val sprite = rememberArtwork("gestures-presence/handshake.webp").value
    val renderer = remember(sprite) { sprite?.let(::HandshakeRenderer) }
    // Milliseconds since the first animation frame, reset to 0 for each request.
    val clock = remember(request) { mutableFloatStateOf(0f) }

    BackHandler { closeAction.value() }
    // Dismiss the overlay once the host stops.
    DisposableEffect(request, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) closeAction.value()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keyed on sprite as well, so late-loading artwork cancels the 4,000 ms fallback wait and
    // restarts the effect on the animated path.
    LaunchedEffect(request, sprite) {
        if (reduced) {
            delay(1_400L)
            closeAction.value()
            return@LaunchedEffect
        }
        if (sprite == null) {
            delay(4_000L)
            closeAction.value()
            return@LaunchedEffect
        }
        // Released in the finally block on both normal completion and cancellation.
        val features = GestureFeedback(context, snapshot, GestureKind.HANDSHAKE)
        try {
            // The first frame's timestamp becomes time zero, so the clock starts at 0 rather than
            // at the time the effect launched.
            val start = withFrameNanos { it }
            var previous = 0f
            // The cap applied below makes 2,600 reachable exactly, which ends the loop.
            while (clock.floatValue < 2_600f) {
                withFrameNanos { nanos ->
                    clock.floatValue = ((nanos - start) / 1_000_000f).coerceAtMost(2_600f)
                    // Only pulse on smooth frames while the screen is in the foreground.
                    if (clock.floatValue - previous < 120f &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    ) {
                        // A mark fires when the clock crosses it between two frames. For example,
                        // going from 570 to 586 crosses 580. A stalled frame jump such as 450 to
                        // 600 is a gap of 150, which is 120 or more, so 580 is skipped for good.
                        listOf(580, 1_000, 1_500).forEach { frame ->
                            if (previous < frame && clock.floatValue >= frame) {
                                features.haptic(GestureHaptic(frame, 25L, 100))
                            }
                        }
                    }
                    // Updated on every frame, even when no pulse was allowed, so each mark can
                    // fire at most once.
                    previous = clock.floatValue
                }
            }
            closeAction.value()
        } finally {
            features.close()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .testTag("gesture-overlay")
            // Swallow every touch so nothing reaches the content underneath.
            .pointerInput(request) {
                awaitPointerEventScope {
                    // Loops until the pointer scope is cancelled by a request change or by leaving
                    // composition.
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
            .semantics { paneTitle = GestureKind.HANDSHAKE.displayTitle },
        contentAlignment = Alignment.TopStart,
    ) {
        // The reduced path shows only static text, since no clock runs for it.
        if (reduced) {
            Text(
                GestureKind.HANDSHAKE.displayTitle,
                Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.headlineSmall,
            )
        } else {
            Canvas(Modifier.fillMaxSize().testTag("handshake-animation")) {
                // Reading clock.floatValue inside the draw block means each tick triggers a redraw
                // only, not a recomposition.
                renderer?.draw(drawContext.canvas.nativeCanvas, size.width, size.height, clock.floatValue)
            }
        }
        // Declared after the content so it is drawn on top; safeDrawingPadding keeps it clear of
        // system bars before the 12 dp margin.
        FilledIconButton(
            onClick = { closeAction.value() },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .safeDrawingPadding()
                .padding(12.dp)
                .size(48.dp)
                .testTag("gesture-close"),
        ) { Icon(Icons.Outlined.Close, "Close") }
    }
}
