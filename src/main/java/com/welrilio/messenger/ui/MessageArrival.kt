/*
 * Wraps message content in a full-width, centered column that, when enter is true and animators
 * are enabled, fades in from 0.65 alpha while sliding 18 dp sideways and 6 dp up into place over
 * 200 ms.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun MessageArrival(
    enter: Boolean,
    own: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val animate = enter && ValueAnimator.areAnimatorsEnabled()
    // Unkeyed, so the start value is fixed at first composition; later changes to enter never
    // replay the animation.
    val progress = remember { Animatable(if (animate) 0f else 1f) }
    LaunchedEffect(Unit) {
        if (animate) progress.animateTo(1f, tween(200))
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                val value = progress.value
                alpha = 0.65f + 0.35f * value
                // At progress 0.5, own messages sit 9 dp right and others sit 9 dp left.
                translationX = (if (own) 18f else -18f) * density * (1f - value)
                translationY = 6f * density * (1f - value)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
