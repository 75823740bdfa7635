/*
 * Draws the uzel_mark image in a Box whose graphics layer scales, rotates, fades and shifts it
 * according to a UzelMarkMotion. An infinite transition moves a phase between 0 and 1 only while
 * the motion is animated, the lifecycle is resumed and system animators are enabled; otherwise
 * phase stays 0. Each transform is a linear function of phase chosen per motion.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.welrilio.messenger.R

@Composable
fun UzelMark(
    modifier: Modifier = Modifier,
    motion: UzelMarkMotion = UzelMarkMotion.STILL,
) {
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
    // BREATHING, CONNECTING and ALERT animate only when the lifecycle is RESUMED and the animator
    // scale is non-zero; otherwise they hold their phase-0 pose, for example CONNECTING at scale
    // 0.965 and rotation -2.8.
    val animatedMotion = motion != UzelMarkMotion.STILL &&
        motion != UzelMarkMotion.OFFLINE &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        ValueAnimator.areAnimatorsEnabled()
    val phase = if (animatedMotion) {
        val transition = rememberInfiniteTransition(label = "uzel-mark-motion")
        // With reverse repeat, one sweep from 0 to 1 takes durationMillis and the next sweep runs
        // back, so CONNECTING completes a full swing every 1040 ms.
        val durationMillis = when (motion) {
            UzelMarkMotion.BREATHING -> 2700
            UzelMarkMotion.CONNECTING -> 520
            UzelMarkMotion.ALERT -> 2100
            // Needed only to make the when exhaustive; animatedMotion is false for these motions,
            // so this branch is never taken.
            UzelMarkMotion.OFFLINE, UzelMarkMotion.STILL -> 2_400
        }
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = durationMillis,
                    easing = FastOutSlowInEasing,
                ),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "uzel-mark-phase",
        ).value
    } else {
        0f
    }
    val scale = when (motion) {
        UzelMarkMotion.BREATHING -> 0.995f + phase * 0.012f
        // CONNECTING moves scale from 0.965 to 1.02, the widest range; BREATHING moves it from
        // 0.995 to 1.007.
        UzelMarkMotion.CONNECTING -> 0.965f + phase * 0.055f
        UzelMarkMotion.ALERT -> 0.992f + phase * 0.006f
        UzelMarkMotion.OFFLINE -> 0.955f
        UzelMarkMotion.STILL -> 1f
    }
    val rotation = when (motion) {
        // CONNECTING rocks between -2.8 and 2.8 degrees; ALERT rocks between -0.5 and 0.5.
        UzelMarkMotion.CONNECTING -> -2.8f + phase * 5.6f
        UzelMarkMotion.ALERT -> -0.5f + phase
        else -> 0f
    }
    val alpha = when (motion) {
        UzelMarkMotion.ALERT -> 0.76f + phase * 0.08f
        UzelMarkMotion.OFFLINE -> 0.62f
        else -> 1f
    }
    // Keyed on every value it reads, so the lambda is rebuilt whenever phase changes during
    // animation.
    val graphicsBlock: GraphicsLayerScope.() -> Unit = remember(scale, rotation, alpha, motion, phase) {
        {
            scaleX = scale
            scaleY = scale
            rotationZ = rotation
            this.alpha = alpha
            // Offsets are in pixels: OFFLINE sits 2.5 lower, while BREATHING and CONNECTING rise
            // by up to 0.5 and 2.5 as phase reaches 1.
            translationY = when (motion) {
                UzelMarkMotion.BREATHING -> -0.5f * phase
                UzelMarkMotion.CONNECTING -> -2.5f * phase
                UzelMarkMotion.OFFLINE -> 2.5f
                else -> 0f
            }
        }
    }
    Box(
        modifier = modifier.graphicsLayer(graphicsBlock),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.uzel_mark),
            contentDescription = "shumIM",
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
