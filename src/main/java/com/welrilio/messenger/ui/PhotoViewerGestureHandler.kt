/*
 * Supplies the pointer-input handler for the photo viewer, forwarding the viewer's shared state
 * and callbacks into a PhotoViewerGestureBlock that awaitEachGesture runs once per gesture. The
 * mutable states carry flags, distances, jobs, generation counters and geometry that both the
 * gesture code and the rest of the viewer can see. The read-only State wrappers hold the fitted
 * size, the neighbour-loading flag and the action callbacks.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.Job

/**
 * Callbacks arrive as State objects rather than bare lambdas, so whoever reads them gets the value
 * held at read time, not one captured at construction.
 */
internal class PhotoViewerGestureHandler(
    private val swipeThreshold: Float,
    private val touching: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val saving: MutableState<Boolean>,
    private val closing: MutableState<Boolean>,
    private val paging: MutableState<Boolean>,
    private val dismissReturnJob: MutableState<Job?>,
    private val pendingPage: MutableIntState,
    private val swipeDistance: MutableFloatState,
    private val dismissDistance: MutableFloatState,
    private val pageGeneration: MutableIntState,
    private val pageJob: MutableState<Job?>,
    private val zoomJob: MutableState<Job?>,
    private val targetScale: MutableFloatState,
    private val dismissGeneration: MutableIntState,
    private val viewport: MutableState<Size>,
    private val offset: MutableState<Offset>,
    private val currentFitted: State<Size>,
    private val loadingNeighbours: State<Boolean>,
    private val goNext: State<() -> Unit>,
    private val goPrevious: State<() -> Unit>,
    private val settleCurrent: State<(Int, Float) -> Unit>,
    private val dismissCurrent: State<() -> Unit>,
    private val settleDismissCurrent: State<(Float) -> Unit>,
    private val doubleTapCurrent: State<(Offset) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // startTime and startOffset are passed by value, so the block receives 0 and Offset.Zero
        // packed into a Long; nothing here reads them back.
        var startTime = 0L
        var startOffset = Offset.Zero.packedValue
        // One block instance is built per pointer-input session and reused by awaitEachGesture for
        // every gesture until that session is cancelled.
        awaitEachGesture(
            block = PhotoViewerGestureBlock(
            swipeThreshold = swipeThreshold,
            startTime = startTime,
            startOffset = startOffset,
            touching = touching,
            scale = scale,
            saving = saving,
            closing = closing,
            paging = paging,
            dismissReturnJob = dismissReturnJob,
            pendingPage = pendingPage,
            swipeDistance = swipeDistance,
            dismissDistance = dismissDistance,
            pageGeneration = pageGeneration,
            pageJob = pageJob,
            zoomJob = zoomJob,
            targetScale = targetScale,
            dismissGeneration = dismissGeneration,
            viewport = viewport,
            offset = offset,
            currentFitted = currentFitted,
            loadingNeighbours = loadingNeighbours,
            goNext = goNext,
            goPrevious = goPrevious,
            settleCurrent = settleCurrent,
            dismissCurrent = dismissCurrent,
            settleDismissCurrent = settleDismissCurrent,
            doubleTapCurrent = doubleTapCurrent
        )
        )
    }
}
