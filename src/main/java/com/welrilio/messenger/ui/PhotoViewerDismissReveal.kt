/*
 * Animates reveal down to 0 over 220 ms, then calls close; a cancelled animation throws out of
 * animateTo, so close is then skipped.
 */
package com.welrilio.messenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal class PhotoViewerDismissReveal(
    private val reveal: Animatable<Float, AnimationVector1D>,
    private val close: () -> Unit
) {
    suspend operator fun invoke() {
        reveal.animateTo(
            targetValue = 0f,
            animationSpec = tween(220)
        )
        close()
    }
}
