package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.welrilio.messenger.media.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Settles a horizontal swipe, either sliding to the neighbouring photo or back to the current one. */
private fun settlePage(
    commit: Boolean,
    velocityPxPerSecond: Float,
    scope: CoroutineScope,
    animating: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    onBackState: State<(() -> Unit)?>,
    onForwardState: State<(() -> Unit)?>,
    transitionGeneration: MutableIntState,
    currentZoomAnimation: MutableState<Job?>,
    publishedZoom: MutableFloatState,
    liveZoom: MutableFloatState,
    translation: MutableState<Offset>,
    currentBitmap: Bitmap?,
    offsetState: MutableFloatState,
    sizeState: MutableState<Size>,
    currentPhoto: Photo?,
    currentPreview: MutableState<Pair<Photo?, Bitmap>?>,
    nextPreview: MutableState<Pair<Photo?, Bitmap>?>,
    swipeJob: MutableState<Job?>,
    direction: Int,
    previousPhoto: Photo?,
    nextPhoto: Photo?,
    previousBitmap: Bitmap?,
    nextBitmap: Bitmap?,
) {
    if (animating.value || closing.value || finishing.value || !commit) return
    val target = when {
        direction < 0 -> previousPhoto
        direction > 0 -> nextPhoto
        else -> null
    }
    val completion = when {
        direction < 0 -> onBackState.value
        direction > 0 -> onForwardState.value
        else -> null
    }
    val targetBitmap = if (direction < 0) previousBitmap else nextBitmap
    val transitionReady = target != null && completion != null
    // Bumping the generation marks this swipe as the owner of the pager state, so an older swipe's
    // finally block leaves it alone.
    transitionGeneration.intValue += 1
    val generation = transitionGeneration.intValue
    animating.value = true
    // Zoom and pan go back to identity before sliding, so the page moves unscaled.
    currentZoomAnimation.value?.cancel()
    publishedZoom.floatValue = 1f
    liveZoom.floatValue = 1f
    translation.value = Offset.Zero
    swipeJob.value = scope.launch {
        try {
            val startX = offsetState.floatValue
            // This slides a full page toward the neighbour (width 1080, direction 1 gives 1080),
            // or springs back to 0 when there is no target or completion.
            val endX = if (transitionReady) {
                direction * sizeState.value.width
            } else {
                0f
            }
            val initialSpeed = photoSettleVelocity(
                velocityPxPerSecond = velocityPxPerSecond,
                width = sizeState.value.width,
            )
            // Each frame is clamped to ±width, so spring overshoot never exposes more than one
            // neighbouring page.
            animate(
                initialValue = startX,
                targetValue = endX,
                initialVelocity = initialSpeed,
                animationSpec = spring(
                    dampingRatio = 1f,
                    stiffness = 950f,
                    visibilityThreshold = 1f,
                ),
            ) { value, _ -> offsetState.floatValue = value.coerceIn(-sizeState.value.width, sizeState.value.width) }

            // Closing and the generation are checked again because both can change while the
            // spring suspends.
            if (transitionReady && !closing.value && generation == transitionGeneration.intValue) {
                // The previews are published before the completion runs, so they are in place when
                // the neighbour becomes current.
                currentPreview.value = currentBitmap?.let { currentPhoto to it }
                nextPreview.value = targetBitmap?.let { target!! to it }
                completion!!.invoke()
            }
        } finally {
            // A newer swipe owns the state once the generation has moved on.
            if (generation == transitionGeneration.intValue) {
                offsetState.floatValue = 0f
                animating.value = false
            }
        }
    }
}

/** Double-tap on the settled current photo. */
private fun doubleTapCurrent(
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    animating: MutableState<Boolean>,
    currentZoomAnimation: MutableState<Job?>,
    publishedZoom: MutableFloatState,
    liveZoom: MutableFloatState,
    translation: MutableState<Offset>,
    pageSize: State<Size>,
    mediaSize: MutableState<Size>,
    position: Offset,
) {
    // Taps are ignored while closing or while a page slide is animating.
    if (closing.value || animating.value) return
    val animation = currentZoomAnimation.value
    // While a zoom animation runs, liveZoom already holds its target, so repeated taps step onward
    // from there.
    val zoomBase = if (animation?.isActive == true) liveZoom.floatValue else publishedZoom.floatValue
    val target = nextPhotoZoom(zoomBase)
    currentZoomAnimation.value?.cancel()
    // The animation starts from the displayed zoom, not the target, so it continues from the
    // current frame.
    val start = publishedZoom.floatValue
    val startTranslation = translation.value
    val endTranslation = photoZoomOffset(
        position = position,
        startTranslation = startTranslation,
        startScale = start,
        endScale = target,
        pageSize = pageSize.value,
        mediaSize = mediaSize.value,
    )
    liveZoom.floatValue = target
    currentZoomAnimation.value = scope.launch {
        doubleTapAnimation(
            start = start,
            end = target,
            startTranslation = startTranslation,
            endTranslation = endTranslation,
            publishedZoom = publishedZoom,
            translation = translation,
        )
    }
}
