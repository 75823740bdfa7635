/*
 * Shows a full-screen overlay for a gesture. Handshake and native-illustration kinds go to their
 * own overlays. Other kinds load bitmap frames and an animation description, then a frame clock
 * moves time up to the animation's duration and closes the overlay when it gets there. As time
 * passes each haptic mark and the impact mark, the matching feedback plays. Reduced mode skips
 * loading and closes after 1800 ms. The close callback also runs on Back, on an Escape key-up, on
 * the close button, on lifecycle stop, and whenever the DisposableEffect is disposed.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrilio.messenger.R
import com.welrilio.messenger.gestures.GestureAnimation
import com.welrilio.messenger.gestures.GestureAssets
import com.welrilio.messenger.gestures.GestureFeedback
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.gestures.GesturePreferences
import com.welrilio.messenger.gestures.displayAcceptedTitle
import com.welrilio.messenger.gestures.displayAction
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun GestureOverlay(
    request: GesturePlayback,
    onClose: () -> Unit,
) {
    // Handshake is checked before nativeIllustration, so a handshake kind goes to its own overlay
    // even if it also has a native illustration.
    if (request.kind == GestureKind.HANDSHAKE) {
        HandshakeGestureOverlay(request, onClose)
        return
    }
    if (request.kind.nativeIllustration) {
        PresenceGestureOverlay(request, onClose)
        return
    }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holding onClose as updated state lets effects keyed on request call the latest callback
    // without restarting when the caller passes a new lambda.
    val currentOnClose by rememberUpdatedState(onClose)
    val preferences = remember(request) {
        GesturePreferences.read(context)
    }
    // Reduced is fixed once per request, so turning animator settings on or off during playback
    // does not switch modes.
    val reduced = remember(request) {
        !preferences.effects || !ValueAnimator.areAnimatorsEnabled()
    }
    // Stays null until the assets load. In reduced mode it stays null for good, because loading
    // never starts.
    val loaded = remember(request) {
        mutableStateOf<Pair<List<Bitmap>, GestureAnimation>?>(null)
    }
    val failed = remember(request) { mutableStateOf(false) }
    val time = remember(request) { mutableFloatStateOf(0f) }

    BackHandler { currentOnClose() }
    // Orientation and screen size are keys, so rotating or resizing disposes the effect. Its
    // onDispose then calls close, which ends the gesture rather than redrawing it at the new size.
    DisposableEffect(
        request,
        configuration.orientation,
        configuration.screenWidthDp,
        configuration.screenHeightDp,
        lifecycle,
    ) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) currentOnClose()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            currentOnClose()
        }
    }
    LaunchedEffect(request) {
        if (reduced) {
            delay(1800L)
            currentOnClose()
        } else {
            // CancellationException is rethrown so that leaving composition or a new request
            // cancels loading normally. Only real load errors set failed.
            try {
                loaded.value = GestureAssets.load(context.applicationContext, request.kind)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed.value = true
            }
        }
    }
    val pair = loaded.value
    // Keyed on pair, so this restarts once loading finishes and returns at once while pair is
    // still null.
    LaunchedEffect(pair, request) {
        val duration = (pair?.second ?: return@LaunchedEffect).durationMs
        val feedback = GestureFeedback(context, preferences, request.kind)
        try {
            // The first frame's timestamp is the start, so elapsed time counts from the first
            // drawn frame, not from when the effect launched.
            val start = withFrameNanos { it }
            // Starting at -1 lets marks at 0 ms fire on the first frame: previous -1 < 0 and
            // elapsed 0 >= 0.
            var previous = -1f
            while (time.floatValue < duration) {
                withFrameNanos { frame ->
                    val elapsed = ((frame - start) / 1e6).toFloat()
                    // Feedback fires only when the app is resumed and this frame came less than
                    // 150 ms after the last one. For example, with previous 100 and elapsed 400, a
                    // haptic at 250 is skipped. Previous still moves on to 400, so that haptic
                    // never fires later.
                    if (
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        elapsed - previous < 150f
                    ) {
                        pair.second.haptics.forEach { event ->
                            if (previous < event.at && elapsed >= event.at) {
                                feedback.haptic(event)
                            }
                        }
                        pair.second.impactMs?.let { impact ->
                            if (previous < impact && elapsed >= impact) {
                                feedback.clink()
                            }
                        }
                    }
                    previous = elapsed
                    // Clamping means the renderer never sees a time past the duration, and the
                    // loop ends at exactly the duration. For example, with duration 2000 and
                    // elapsed 2016, time becomes 2000 and the while condition fails.
                    time.floatValue = elapsed.coerceAtMost(duration.toFloat())
                }
            }
            // Reached only once time hits the duration. The finally block still releases the
            // feedback if the effect is cancelled first.
            currentOnClose()
        } finally {
            feedback.close()
        }
    }
    // The renderer is rebuilt only when the loaded pair changes, not on every frame.
    val renderer = remember(pair) {
        pair?.let { GestureRenderer(it.first, it.second) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("gesture-overlay")
            .semantics { paneTitle = request.kind.displayAction }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && event.key == Key.Escape) {
                    currentOnClose()
                    true
                } else {
                    false
                }
            }
            // Consumes every pointer event so nothing reaches the content underneath.
            .pointerInput(request) {
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
    ) {
        // The draw lambda reads time.floatValue, so each frame's update redraws the canvas.
        // Nothing is drawn in reduced mode or before loading.
        if (renderer != null && !reduced) {
            Canvas(Modifier.fillMaxSize()) {
                renderer.draw(
                    drawContext.canvas.nativeCanvas,
                    size.width,
                    size.height,
                    time.floatValue.toDouble(),
                    request.kind,
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .safeDrawingPadding()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight gives the title all the width left over, which keeps the 48 dp close
                // button at the right edge.
                Text(
                    request.kind.displayAction,
                    modifier = Modifier
                        .weight(1f)
                        .background(Color(0xFF193E2E), RoundedCornerShape(20.dp))
                        .padding(14.dp),
                    color = Color(0xFFF1E9D6),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(8.dp))
                FilledIconButton(
                    onClick = { currentOnClose() },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("gesture-close")
                        .semantics {
                            contentDescription = uiText(
                                R.string.copy_ff3c07fa59d0,
                                "Закрыть жест и вернуться в чат",
                            )
                        },
                    content = { Icon(Icons.Filled.Close, null) },
                )
            }
        }
        // Reduced mode takes priority over failure. The accepted title shows until the 1800 ms
        // delay closes the overlay. If not reduced and not failed but pair is still null, the
        // preparing text shows.
        if (reduced || failed.value || pair == null) {
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFFEAE1CB),
                contentColor = Color(0xFF183327),
            ) {
                Text(
                    text = when {
                        reduced -> request.kind.displayAcceptedTitle
                        failed.value -> uiText(
                            R.string.copy_2f752fe161e6,
                            "Не удалось показать жест. Можно закрыть и повторить.",
                        )
                        else -> uiText(R.string.copy_a8c5694655f3, "Готовим жест…")
                    },
                    modifier = Modifier.padding(20.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
