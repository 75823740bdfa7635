/*
 * Handles touch input for a single-photo viewer, one gesture at a time. PhotoViewerGestureBlock
 * returns a suspend block that keeps the last tap's time and position in refs across runs and
 * calls singlePhotoViewerGestures for each gesture. That function waits for a first down and takes
 * over any paging or dismiss animation already running. It then reads pointer events until no
 * finger is pressed, sorting the motion into a page swipe, a downward dismiss drag or pan/zoom,
 * writing into the shared mutable states and calling the settle, dismiss and double-tap callbacks.
 * Its finally block settles any leftover swipe or dismiss offset when the gesture ends, unless the
 * viewer is closing.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Handles one gesture, from first down until no pointer is pressed. The callback parameters are
 * read through .value at the moment of each call, so whichever lambda the State holds then is the
 * one invoked.
 */
private suspend fun AwaitPointerEventScope.singlePhotoViewerGestures(
    swipeThreshold: Float,
    lastTapAt: Ref.LongRef,
    lastTapPosition: Ref.ObjectRef<Offset>,
    touchingDelegate: MutableState<Boolean>,
    scaleDelegate: MutableFloatState,
    savingDelegate: MutableState<Boolean>,
    closingDelegate: MutableState<Boolean>,
    pagingDelegate: MutableState<Boolean>,
    dismissReturnJobDelegate: MutableState<Job?>,
    pendingPageDelegate: MutableIntState,
    swipeDistanceDelegate: MutableFloatState,
    dismissDistanceDelegate: MutableFloatState,
    pageGenerationDelegate: MutableIntState,
    pageJobDelegate: MutableState<Job?>,
    zoomJobDelegate: MutableState<Job?>,
    targetScaleDelegate: MutableFloatState,
    dismissGenerationDelegate: MutableIntState,
    viewportDelegate: MutableState<Size>,
    offsetDelegate: MutableState<Offset>,
    currentFittedDelegate: State<Size>,
    loadingNeighboursDelegate: State<Boolean>,
    goNextDelegate: State<(() -> Unit)?>,
    goPreviousDelegate: State<(() -> Unit)?>,
    settleCurrentDelegate: State<(Int, Float) -> Unit>,
    dismissCurrentDelegate: State<() -> Unit>,
    settleDismissCurrentDelegate: State<(Float) -> Unit>,
    doubleTapCurrentDelegate: State<(Offset) -> Unit>
) {
                    // requireUnconsumed = false lets a down that another handler already consumed
                    // still start a gesture here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val velocityTracker = VelocityTracker()
                    velocityTracker.addPosition(down.uptimeMillis, down.position)
                    touchingDelegate.value = true
                    // Captured once at down: a scale above 1.01 makes hasZoomed true from the
                    // start, so one finger pans instead of swiping or dismissing.
                    val wasAtEdge = scaleDelegate.floatValue > 1.01f
                    // While saving or closing, isMutating stays true for the whole gesture: all
                    // movement below is ignored and running animations are not taken over.
                    val isMutating = savingDelegate.value || closingDelegate.value
                    val isPaging = !isMutating && pagingDelegate.value
                    val returnJob = dismissReturnJobDelegate.value
                    // An active return job means the finger caught a dismiss drag while it was
                    // animating back.
                    val isDismissing = !isMutating && returnJob?.isActive == true
                    // A non-zero pending page means a page change was already committed, so the
                    // leftover swipe offset is dropped instead of continued.
                    if (pendingPageDelegate.intValue != 0) {
                        swipeDistanceDelegate.floatValue = 0f
                    }
                    pendingPageDelegate.intValue = 0
                    // Drags are measured from these snapshots, so a grab mid-animation continues
                    // from the current offset: swipeDistance -120 plus 30 px more to the left
                    // gives nextDrag -150.
                    val initialPageDrag = swipeDistanceDelegate.floatValue
                    val initialDismissDrag = dismissDistanceDelegate.floatValue
                    // Catching a page animation: the generation bump and cancel stop it, and
                    // paging is cleared so the finally block can settle the swipe if nothing else
                    // does.
                    if (isPaging) {
                        pageGenerationDelegate.intValue = pageGenerationDelegate.intValue + 1
                        pageJobDelegate.value?.cancel()
                        pagingDelegate.value = false
                    }
                    // Stops any zoom animation and pins its target to the current scale; the
                    // dismiss generation bump and cancel halt a running dismiss return.
                    if (!isMutating) {
                        zoomJobDelegate.value?.cancel()
                        targetScaleDelegate.floatValue = scaleDelegate.floatValue
                        dismissGenerationDelegate.intValue = dismissGenerationDelegate.intValue + 1
                        dismissReturnJobDelegate.value?.cancel()
                    }
                    // tracking marks that the gesture moved past a tap, which decides the release
                    // handling below.
                    var tracking = false
                    var hasZoomed = wasAtEdge
                    // 0 = undecided, 1 = page swipe, 2 = dismiss drag, 3 = pan/zoom
                    var mode = 0
                    try {
                        do {
                            val event = awaitPointerEvent()
                            val tracked = event.changes.firstOrNull { it.id == down.id }
                            // active counts pressed pointers; the loop ends once it reaches zero.
                            val active = event.changes.count { it.pressed }
                            if (tracked != null) {
                                velocityTracker.addPosition(tracked.uptimeMillis, tracked.position)
                            }
                            // closingDelegate is read again on every event, so a close that starts
                            // mid-gesture stops further handling.
                            if (!isMutating && !closingDelegate.value) {
                                // Two or more fingers always means pinch-zoom, which clears any
                                // swipe and dismiss offset.
                                if (active > 1) {
                                    swipeDistanceDelegate.floatValue = 0f
                                    dismissDistanceDelegate.floatValue = 0f
                                    val zoomDelta = event.calculateZoom()
                                    val panDelta = event.calculatePan()
                                    val centroid = event.calculateCentroid(useCurrent = false)
                                    // Scale stays within 1 to 5: scale 4.5 with zoomDelta 1.2
                                    // gives 5.4, clamped to 5.
                                    val nextScale = (scaleDelegate.floatValue * zoomDelta).coerceIn(1f, 5f)
                                    val viewport = viewportDelegate.value
                                    val center = Offset(viewport.width / 2f, viewport.height / 2f)
                                    // factor is the ratio actually applied after clamping. The
                                    // offset is multiplied by it, then shifted by (centroid -
                                    // center) * (1 - factor) so the pinched point stays under the
                                    // fingers: with offset 0, factor 2 and the centroid 100 px
                                    // right of center, the result is -100.
                                    val factor = nextScale / scaleDelegate.floatValue
                                    offsetDelegate.value =
                                        boundedPhotoOffset(
                                            value = offsetDelegate.value * factor + (centroid - center) * (1f - factor) + panDelta,
                                            scale = nextScale,
                                            fitted = currentFittedDelegate.value,
                                            viewport = viewport
                                        )
                                    scaleDelegate.floatValue = nextScale
                                    targetScaleDelegate.floatValue = scaleDelegate.floatValue
                                    hasZoomed = true
                                    tracking = true
                                    mode = 3
                                    // Consuming every change keeps other pointer handlers from
                                    // also acting on the pinch.
                                    event.changes.forEach { it.consume() }
                                } else if (hasZoomed) {
                                    val panDelta = event.calculatePan()
                                    if (mode == 3 || tracked != null && (tracked.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                                        offsetDelegate.value =
                                            boundedPhotoOffset(
                                                value = offsetDelegate.value + panDelta,
                                                scale = scaleDelegate.floatValue,
                                                fitted = currentFittedDelegate.value,
                                                viewport = viewportDelegate.value
                                            )
                                        event.changes.forEach { it.consume() }
                                        mode = 3
                                        tracking = true
                                    }
                                } else if (tracked != null) {
                                    val drag = tracked.position - down.position
                                    if (mode == 0 && drag.getDistance() > viewConfiguration.touchSlop) {
                                        // Decided once, past touch slop. Caught paging or
                                        // dismissing forces the mode; otherwise a mostly
                                        // horizontal drag swipes and a downward drag dismisses. A
                                        // drag of (10, 40) dismisses, while (10, -40) stays 0,
                                        // consuming nothing, yet still sets tracking so it is not
                                        // a tap.
                                        mode = if (isPaging) 1 else if (isDismissing) 2 else if (abs(drag.x) >= abs(drag.y)) 1 else if (drag.y > 0f) 2 else 0
                                        tracking = true
                                    }
                                    if (mode != 0) {
                                        tracked.consume()
                                        if (mode == 1) {
                                            val nextDrag = initialPageDrag + drag.x
                                            // Blocked means neighbours are not loading and there
                                            // is no page in the drag's direction; a negative drag
                                            // points to the next page. Blocked drags move at one
                                            // fifth: -300 becomes -60. The result is clamped to
                                            // plus or minus the viewport width.
                                            val blocked = !loadingNeighboursDelegate.value && if (nextDrag < 0f) goNextDelegate.value == null else goPreviousDelegate.value == null
                                            val width = viewportDelegate.value.width
                                            swipeDistanceDelegate.floatValue =
                                                (nextDrag * if (blocked) 0.2f else 1f).coerceIn(-width, width)
                                        } else {
                                            // The dismiss offset stops at 0 when the finger moves
                                            // back above its start.
                                            dismissDistanceDelegate.floatValue = (initialDismissDrag + drag.y).coerceAtLeast(0f)
                                        }
                                    }
                                    if (!tracked.pressed && mode != 0) {
                                        // Duration is at least 1 ms, so a release in the same
                                        // frame as the down still gives a positive time.
                                        val dt = (tracked.uptimeMillis - down.uptimeMillis).coerceAtLeast(1L)
                                        if (mode == 1) {
                                            // The direction from photoSwipeDirection goes to
                                            // settleCurrent together with the horizontal fling
                                            // velocity.
                                            settleCurrentDelegate.value.invoke(
                                                photoSwipeDirection(swipeDistanceDelegate.floatValue, dt, viewConfiguration.touchSlop, swipeThreshold),
                                                velocityTracker.calculateVelocity().x
                                            )
                                        } else {
                                            // Dismissal uses 1.5 times the swipe threshold, e.g.
                                            // 100 becomes 150. A positive result dismisses;
                                            // anything else settles back with the vertical
                                            // velocity.
                                            val settlement = photoSwipeDirection(dismissDistanceDelegate.floatValue, dt, viewConfiguration.touchSlop, swipeThreshold * 1.5f)
                                            if (settlement > 0) {
                                                dismissCurrentDelegate.value.invoke()
                                            } else {
                                                settleDismissCurrentDelegate.value.invoke(
                                                    velocityTracker.calculateVelocity().y
                                                )
                                            }
                                        }
                                    }
                                }
                                // A release without movement is a tap. If it caught a page or
                                // dismiss animation, the tap only releases that animation, using a
                                // fixed 500 ms duration and zero velocity.
                                if (active == 0 && !tracking && tracked != null) {
                                        val elapsed = down.uptimeMillis - lastTapAt.element
                                        if (isPaging) {
                                            lastTapAt.element = 0L
                                            settleCurrentDelegate.value.invoke(
                                                photoSwipeDirection(swipeDistanceDelegate.floatValue, 500L, viewConfiguration.touchSlop, swipeThreshold),
                                                0f
                                            )
                                        } else if (isDismissing) {
                                            lastTapAt.element = 0L
                                            settleDismissCurrentDelegate.value.invoke(0f)
                                        } else if (lastTapAt.element != 0L && elapsed in viewConfiguration.doubleTapMinTimeMillis..viewConfiguration.doubleTapTimeoutMillis && (down.position - lastTapPosition.element).getDistance() <= viewConfiguration.touchSlop * 2f) {
                                            lastTapAt.element = 0L
                                            // The tap pair is used up, so a third tap starts a new
                                            // pair.
                                            doubleTapCurrentDelegate.value.invoke(tracked.position)
                                        } else {
                                            // Otherwise this tap becomes the candidate first tap.
                                            lastTapAt.element = tracked.uptimeMillis
                                            lastTapPosition.element = tracked.position
                                        }
                                } else if (tracking) {
                                    // Any movement clears the pending first tap, so a tap, then a
                                    // drag, then a tap does not count as a double tap.
                                    lastTapAt.element = 0L
                                }
                            }
                        } while (active != 0)
                    } finally {
                        // The finally block runs on normal exit and on cancellation, so touching
                        // is reset in both cases.
                        touchingDelegate.value = false
                        if (!closingDelegate.value) {
                            // Returns a leftover swipe offset to 0 when neither a running page
                            // animation nor a pending page will handle it, such as after a
                            // multi-finger interruption or a cancelled gesture.
                            if (!pagingDelegate.value && pendingPageDelegate.intValue == 0 && swipeDistanceDelegate.floatValue != 0f) {
                                settleCurrentDelegate.value.invoke(0, 0f)
                            }
                            // A leftover dismiss offset is settled back unless a return job is
                            // already moving it.
                            if (dismissDistanceDelegate.floatValue != 0f && dismissReturnJobDelegate.value?.isActive != true) {
                                settleDismissCurrentDelegate.value.invoke(0f)
                            }
                        }
                    }
}

/**
 * The per-handler gesture block: it keeps the last tap in its own refs, seeded from startTime and
 * the packed startOffset, and runs singlePhotoViewerGestures for each gesture.
 */
internal fun PhotoViewerGestureBlock(
    swipeThreshold: Float,
    startTime: Long,
    startOffset: Long,
    touching: MutableState<Boolean>,
    scale: MutableFloatState,
    saving: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    paging: MutableState<Boolean>,
    dismissReturnJob: MutableState<Job?>,
    pendingPage: MutableIntState,
    swipeDistance: MutableFloatState,
    dismissDistance: MutableFloatState,
    pageGeneration: MutableIntState,
    pageJob: MutableState<Job?>,
    zoomJob: MutableState<Job?>,
    targetScale: MutableFloatState,
    dismissGeneration: MutableIntState,
    viewport: MutableState<Size>,
    offset: MutableState<Offset>,
    currentFitted: State<Size>,
    loadingNeighbours: State<Boolean>,
    goNext: State<(() -> Unit)?>,
    goPrevious: State<(() -> Unit)?>,
    settleCurrent: State<(Int, Float) -> Unit>,
    dismissCurrent: State<() -> Unit>,
    settleDismissCurrent: State<(Float) -> Unit>,
    doubleTapCurrent: State<(Offset) -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit {
    // These refs outlive each gesture run, which lets the first and second taps of a double tap be
    // handled in separate runs. Offset(startOffset) unpacks the packed Long into a position.
    val lastTapAt = Ref.LongRef().apply { element = startTime }
    val lastTapPosition = Ref.ObjectRef<Offset>().apply { element = Offset(startOffset) }
    // Every call of the returned block handles one gesture and shares the same refs and states.
    return {
        singlePhotoViewerGestures(
            swipeThreshold, lastTapAt, lastTapPosition, touching, scale, saving, closing, paging,
            dismissReturnJob, pendingPage, swipeDistance, dismissDistance, pageGeneration, pageJob, zoomJob,
            targetScale, dismissGeneration, viewport, offset, currentFitted, loadingNeighbours, goNext,
            goPrevious, settleCurrent, dismissCurrent, settleDismissCurrent, doubleTapCurrent,
        )
    }
}
