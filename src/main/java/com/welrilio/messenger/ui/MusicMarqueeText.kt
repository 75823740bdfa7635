/*
 * Shows one line of text that, when it is wider than its slot, slides back and forth to reveal the
 * clipped part. The custom layout measures the text at unbounded width, clips it to the parent's
 * constraints and stores the excess in overflowPx. A position callback records whether the box
 * lies inside the view. Those values, together with lifecycle, the system animator setting, window
 * focus and view visibility, decide whether a coroutine loops the offset between 0 and overflowPx.
 * The offset is read inside the layer block, so animation frames move the layer without
 * remeasuring.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun MusicMarqueeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontWeight: androidx.compose.ui.text.font.FontWeight? = null,
    fontSize: androidx.compose.ui.unit.TextUnit = androidx.compose.ui.unit.TextUnit.Unspecified,
    lineHeight: androidx.compose.ui.unit.TextUnit = androidx.compose.ui.unit.TextUnit.Unspecified,
    inPictureInPicture: Boolean = false
) {
    // Both values are keyed on text, so a new string starts unscrolled and hidden until the next
    // layout and position pass.
    var overflowPx by remember(text) { mutableIntStateOf(0) }
    var visibleInViewport by remember(text) { mutableStateOf(false) }
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // An activity in picture-in-picture is typically paused but still started, so STARTED is
    // enough there; otherwise the text scrolls only while resumed.
    val minimumCycleState = if (inPictureInPicture) Lifecycle.State.STARTED else Lifecycle.State.RESUMED
    var lifecycleActive by remember(lifecycleOwner.lifecycle, minimumCycleState) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(minimumCycleState))
    }
    // This is re-read only on lifecycle events.
    var animationsEnabled by remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    DisposableEffect(lifecycleOwner.lifecycle, minimumCycleState) {
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleActive = lifecycleOwner.lifecycle.currentState.isAtLeast(minimumCycleState)
            animationsEnabled = ValueAnimator.areAnimatorsEnabled()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val layoutDirection = androidx.compose.ui.platform.LocalLayoutDirection.current
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    // An overflow of 0 or 1 px never scrolls. Window focus is skipped in picture-in-picture.
    val shouldAnimate = overflowPx > 1 &&
        visibleInViewport &&
        lifecycleActive &&
        animationsEnabled &&
        (inPictureInPicture || androidx.compose.ui.platform.LocalWindowInfo.current.isWindowFocused) &&
        view.isShown
    val offset = remember(text) { androidx.compose.animation.core.Animatable(0f) }

    // Any key change cancels the loop, and snapTo(0f) puts the text back at its start before the
    // animation resumes or stops.
    LaunchedEffect(text, overflowPx, shouldAnimate, density) {
        offset.snapTo(0f)
        if (!shouldAnimate) return@LaunchedEffect
        // Scroll at about 24 dp per second, bounded to a sane duration range.
        val durationMillis = ((overflowPx / density) / 24f * 1000f)
            .toInt()
            .coerceIn(900, 120_000)
        val spec = androidx.compose.animation.core.tween<Float>(
            durationMillis = durationMillis,
            delayMillis = 0,
            easing = androidx.compose.animation.core.CubicBezierEasing(0.2f, 0f, 0.8f, 1f)
        )
        // Each cycle waits 1.4 s, scrolls to the end, waits again and scrolls back, until the
        // effect is cancelled.
        while (isActive) {
            delay(1_400)
            offset.animateTo(overflowPx.toFloat(), spec)
            delay(1_400)
            offset.animateTo(0f, spec)
        }
    }

    Layout(
        modifier = modifier
            .clipToBounds()
            .clearAndSetSemantics { this.text = androidx.compose.ui.text.AnnotatedString(text) }
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // The box counts as visible only when it is attached, non-empty and overlaps the
                // rectangle from the window origin to the view's width and height.
                visibleInViewport = coordinates.isAttached &&
                    bounds.width > 0f &&
                    bounds.height > 0f &&
                    bounds.right > 0f &&
                    bounds.bottom > 0f &&
                    bounds.left < view.width &&
                    bounds.top < view.height
            },
        content = {
            Text(
                text = text,
                color = color,
                fontWeight = fontWeight,
                fontSize = fontSize,
                lineHeight = lineHeight,
                maxLines = 1,
                softWrap = false,
                style = style
            )
        }
    ) { measurables, constraints ->
        val textPlaceable = measurables.single().measure(
            constraints.copy(minWidth = 0, maxWidth = androidx.compose.ui.unit.Constraints.Infinity)
        )
        // Text 500 px wide in a 300 px maximum gives a width of 300 and an overflow of 200.
        val width = constraints.constrainWidth(textPlaceable.width)
        val height = constraints.constrainHeight(textPlaceable.height)
        // Writing this state during measurement is what restarts the LaunchedEffect when the
        // overflow changes.
        overflowPx = (textPlaceable.width - width).coerceAtLeast(0)
        layout(width, height) {
            textPlaceable.placeRelativeWithLayer(0, 0) {
                // In RTL, placeRelative aligns the text's right edge with the box, so the clipped
                // part lies to the left and a positive shift reveals it.
                translationX = if (layoutDirection == androidx.compose.ui.unit.LayoutDirection.Ltr) -offset.value else offset.value
            }
        }
    }
}
