/*
 * Shows a splash over the app content when it first appears: the logo grows and fades while an
 * opaque backdrop fades out, then the splash removes itself. UzelLaunchReveal holds a saveable
 * flag. UzelSplash clears it through its callback when its 650 ms animation ends, and a back press
 * clears it early. While the flag is set, the content underneath is already composed but hidden
 * from accessibility, and the splash consumes all pointer input.
 */
package com.welrilio.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R

@Composable
fun UzelLaunchReveal(content: @Composable () -> Unit) {
    // rememberSaveable keeps the cleared flag across configuration changes and saved-state
    // restore, so the splash does not replay after a rotation.
    var revealed by rememberSaveable { mutableStateOf(true) }
    Box(Modifier.fillMaxSize()) {
        // Content is composed from the start so it is ready beneath the splash. Clearing its
        // semantics keeps accessibility services from reading it until the reveal ends.
        Box(Modifier.fillMaxSize().then(if (revealed) Modifier.clearAndSetSemantics { } else Modifier)) { content() }
        if (revealed) UzelSplash { revealed = false }
    }
    // A back press skips the splash instead of leaving the screen. Once revealed is false the
    // handler is disabled, so back falls through to normal handling.
    BackHandler(enabled = revealed) { revealed = false }
}

@Composable
private fun UzelSplash(onFinished: () -> Unit) {
    val progress = remember { Animatable(0f) }
    // rememberUpdatedState lets the one-shot effect call the latest callback without restarting
    // the animation when onFinished changes.
    val finish by rememberUpdatedState(onFinished)
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(650, easing = LinearEasing))
        finish()
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .testTag("uzel-splash")
            // Swallow all touches while the splash is shown.
            .pointerInput(Unit) {
                // Consuming on the Initial pass marks every change consumed before the Main and
                // Final passes run. The loop never ends on its own and stops only when the splash
                // leaves composition.
                awaitPointerEventScope { while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() } }
            },
        contentAlignment = Alignment.Center
    ) {
        // Example on a 360x800 dp screen: 0.4 × 360 = 144 dp, so the logo is 128 dp, and endScale
        // = 800 / 128 × 1.2 = 7.5, enough to overshoot the screen edges.
        val logoSize = minOf(128.dp, maxWidth * 0.4f, maxHeight * 0.4f)
        val endScale = maxOf(maxWidth, maxHeight) / logoSize * 1.2f
        Box(Modifier
            .fillMaxSize()
            .graphicsLayer {
                // The backdrop stays opaque for the first 10% of the progress, about 65 ms, then
                // eases out over the rest. For example, progress 0.55 gives p = 0.5.
                val p = ((progress.value - 0.1f) / 0.9f).coerceIn(0f, 1f)
                alpha = 1f - FastOutSlowInEasing.transform(p)
            }
            .background(MaterialTheme.colorScheme.background))
        Image(
            painter = painterResource(R.drawable.uzel_mark),
            contentDescription = "shumIM",
            modifier = Modifier
                .size(logoSize)
                .graphicsLayer {
                    val p = FastOutSlowInEasing.transform(progress.value)
                    val end = endScale
                    // The scale interpolates from 0.85 at progress 0 to endScale at progress 1,
                    // following the eased progress.
                    scaleX = 0.85f + (end - 0.85f) * p
                    scaleY = scaleX
                    // The logo starts fading only after a quarter of the animation, so it stays
                    // visible while the backdrop begins to clear.
                    val a = ((progress.value - 0.25f) / 0.75f).coerceIn(0f, 1f)
                    alpha = 1f - FastOutSlowInEasing.transform(a)
                }
        )
    }
}
