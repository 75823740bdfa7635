/*
 * Keeps the chat history in place when the viewport inset changes by scrolling the list by a delta
 * derived from the old and new inset. A shared Ref holds the previous inset across emissions. The
 * scroll is applied only when shouldCompensateHistoryViewport allows it and the user is not
 * scrolling. That check uses the bottom-follow state and whether a targeted navigation job is
 * active.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class ViewportInsetCompensator(
    private val previousInset: Ref.ObjectRef<Int?>,
    private val coordinator: ChatInteractionCoordinator,
    private val listState: LazyListState,
    private val scrollJob: MutableState<Job?>
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(pair: Pair<Int, Int>) {
        val inset = pair.first
        val previous = previousInset.element
        // The inset is stored before the checks, so a skipped emission still becomes the baseline
        // for the next delta.
        previousInset.element = inset
        // The first emission only records the starting inset.
        if (previous == null) return

        val delta = historyViewportScrollDelta(previous = previous, inset = inset)
        if (
            shouldCompensateHistoryViewport(
                followsBottom = coordinator.followsBottom,
                hasTargetedNavigationJob = scrollJob.value?.isActive == true
            ) &&
            !listState.isScrollInProgress
        ) {
            // dispatchRawDelta shifts the list at once, with no animation.
            listState.dispatchRawDelta(delta.toFloat())
        }
    }
}
