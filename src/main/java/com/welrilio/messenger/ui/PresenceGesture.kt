/*
 * Plays presence gestures as a full-screen overlay and shakes the screen behind them. GestureScene
 * shares a GestureSceneState through a composition local and applies its tilt and offset to all
 * wrapped content. PresenceGestureOverlay writes to that state on each frame during a SHAKE, and
 * resets it when playback ends or the overlay leaves the composition. The overlay runs an 1800 ms
 * timeline, fades the artwork in and out, fires up to two haptics and then closes itself. When
 * reduced motion applies, it shows a text card for 1.2 s instead.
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrilio.messenger.R
import com.welrilio.messenger.gestures.GestureFeedback
import com.welrilio.messenger.gestures.GestureHaptic
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.gestures.GesturePreferences
import com.welrilio.messenger.gestures.displayAction
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.delay
import androidx.compose.runtime.withFrameNanos
import kotlin.math.PI
import kotlin.math.sin

/**
 * A null default means an overlay placed outside a GestureScene skips every scene write and reset
 * through the ?. calls, so only the overlay itself animates.
 */
private val LocalGestureScene = staticCompositionLocalOf<GestureSceneState?> { null }

@Composable
fun GestureScene(content: @Composable () -> Unit) {
    val state = remember { GestureSceneState() }
    CompositionLocalProvider(LocalGestureScene provides state) {
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                rotationZ = state.tilt
                translationX = state.x
                translationY = state.y
            },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

@Composable
fun PresenceGestureIcon(kind: GestureKind, modifier: Modifier = Modifier) {
    // Handshake has its own icon, so it never loads the presence artwork below.
    if (kind == GestureKind.HANDSHAKE) {
        HandshakeGestureIcon(modifier)
        return
    }
    val artwork = rememberArtwork(presencePath(kind), sample = 4)
    // The painter is rebuilt only when the kind or the loaded artwork changes. It stays null while
    // the artwork loads, and the Canvas draws nothing until then.
    val painter = remember(kind, artwork.value) {
        artwork.value?.let { PresenceRenderer(kind, it) }
    }
    Canvas(modifier.semantics { contentDescription = kind.displayAction }) {
        painter?.draw(drawContext.canvas.nativeCanvas, size.width, size.height, 1f, true)
    }
}

@Composable
fun PresenceGestureOverlay(request: GesturePlayback, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scene = LocalGestureScene.current
    // The long-running effects and the observer call the newest onClose without having to restart.
    val latestClose = rememberUpdatedState(onClose)
    val preference = remember(request) { GesturePreferences.read(context) }
    // Reduced mode applies when the user turned effects off or when the system has disabled
    // animators. Both values are read once per request.
    val reduced = remember(request) { !preference.effects || !ValueAnimator.areAnimatorsEnabled() }
    val artwork = rememberArtwork(presencePath(request.kind))
    val painter = remember(request.kind, artwork.value) { artwork.value?.let { PresenceRenderer(request.kind, it) } }
    val density = LocalDensity.current.density
    // Holds the fraction of the 1800 ms timeline, from 0 to 1, and starts again at 0 for each new
    // request.
    val progress = remember(request) { mutableFloatStateOf(0f) }

    BackHandler { latestClose.value() }
    // Leaving the app closes the overlay. Disposal resets the scene so the screen does not stay
    // tilted.
    DisposableEffect(request, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) latestClose.value()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            scene?.reset()
        }
    }
    // The effect restarts when the artwork arrives. A run that starts while the artwork is still
    // null returns early at the check below.
    LaunchedEffect(request, artwork.value) {
        if (reduced) {
            delay(1_200)
            latestClose.value()
            return@LaunchedEffect
        }
        if (artwork.value == null) return@LaunchedEffect
        val feedback = GestureFeedback(
            context,
            preference,
            request.kind,
        )
        try {
            // Time is measured from the first frame, not from when the effect was launched.
            val start = withFrameNanos { it }
            var played470 = false
            var played930 = false
            while (progress.floatValue < 1f) withFrameNanos { now ->
                val ms = ((now - start) / 1_000_000f).coerceAtMost(1_800f)
                progress.floatValue = ms / 1_800f
                // The shake runs only while the screen is resumed. Frames still move progress
                // forward in any case.
                if (request.kind == GestureKind.SHAKE && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Maps 400 to 1400 ms onto 0 to π. Outside that window sin(t) is 0, so there
                    // is no motion. At 650 ms, t is 0.25π and wave is sin(1.5π)·sin(0.25π), about
                    // −0.71. That gives a tilt of about −1.7° and an x offset of about −5.7 dp.
                    val t = ((ms - 400f) / 1_000f).coerceIn(0f, 1f) * PI
                    val wave = (sin(6 * t) * sin(t)).toFloat()
                    scene?.tilt = 2.4f * wave
                    scene?.x = 8f * wave * density
                    // The vertical bob runs at twice the horizontal frequency, with a peak of 2.5
                    // dp.
                    scene?.y = sin(12 * t).toFloat() * sin(t).toFloat() * 2.5f * density
                    // Each haptic fires at most once. It is skipped if the first frame past its
                    // mark arrives 180 ms or more late.
                    if (!played470 && ms >= 470f) {
                        played470 = true
                        if (ms < 650f) feedback.haptic(GestureHaptic(470, 45, 200))
                    }
                    if (!played930 && ms >= 930f) {
                        played930 = true
                        if (ms < 1_110f) feedback.haptic(GestureHaptic(930, 55, 220))
                    }
                }
            }
            // Reached only when the timeline completes. If the effect is cancelled, this is
            // skipped, but the finally block still runs.
            latestClose.value()
        } finally {
            // Runs on completion and on cancellation, including a new request or disposal.
            scene?.reset()
            feedback.close()
        }
    }
    Box(Modifier.fillMaxSize().testTag("gesture-overlay"), contentAlignment = Alignment.TopStart) {
        if (reduced) {
            Surface(Modifier.align(Alignment.Center).padding(24.dp), shape = MaterialTheme.shapes.large) {
                Text(request.kind.displayAction, Modifier.padding(20.dp), style = MaterialTheme.typography.titleLarge)
            }
        } else Canvas(Modifier.fillMaxSize().testTag("presence-gesture-${request.kind.wire}")) {
            // Smoothstep fade at the start and at the end of the playback.
            val appearance = minOf((progress.floatValue / 0.22f).coerceIn(0f, 1f), ((1f - progress.floatValue) / 0.22f).coerceIn(0f, 1f))
            // The fade spans the first and last 22% of the timeline, about 396 ms each. At
            // progress 0.11, appearance is 0.5, and 0.5·0.5·(3−1) gives an opacity of 0.5.
            painter?.draw(drawContext.canvas.nativeCanvas, size.width, size.height, appearance * appearance * (3f - 2f * appearance))
        }
        // The close button stays visible in both modes and is inset from the system bars.
        FilledIconButton(
            onClick = { latestClose.value() },
            modifier = Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(12.dp).size(48.dp).testTag("gesture-close").semantics {
                contentDescription = uiText(R.string.copy_2b0332113573, "Закрыть жест")
            },
        ) { Icon(Icons.Rounded.Close, null) }
    }
}

/**
 * Every kind except SHAKE uses the listen artwork.
 */
private fun presencePath(kind: GestureKind) =
    "gestures-presence/${if (kind == GestureKind.SHAKE) "shake" else "listen"}.webp"
