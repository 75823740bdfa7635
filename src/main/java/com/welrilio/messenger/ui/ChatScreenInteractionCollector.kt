/*
 * Reacts to drag interactions on the chat list. A drag start marks the user as dragging with a
 * scroll pending. It then runs execute with the coordinator's visible-bottom result, notifies the
 * padding and stores a history anchor. A stop or cancel only clears the dragging flag, and every
 * other interaction kind is ignored.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.welrilio.messenger.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenInteractionCollector(
    private val coordinator: ChatInteractionCoordinator,
    private val targetViewportPadding: ChatTargetPadding,
    private val listState: LazyListState,
    private val userDragging: MutableState<Boolean>,
    private val userScrollPending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val newerMessageCount: MutableState<Int>,
    private val messages: List<Message>,
    private val scrollJob: MutableState<Job?>,
    private val currentMessages: State<List<Message>>,
    private val initialViewportReady: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val historyAnchor: MutableState<ChatHistoryAnchor?>
) : FlowCollector<Interaction> {
    /**
     * Runs once per emitted interaction; the when has no else branch, so press, focus and hover
     * interactions pass through with no effect.
     */
    override suspend fun emit(interaction: Interaction) {
        when (interaction) {
            is DragInteraction.Start -> {
                userDragging.value = true
                // No branch here resets userScrollPending, so a later Stop or Cancel leaves it
                // true.
                userScrollPending.value = true
                // The last argument is evaluated before execute starts, so
                // coordinator.visibleBottomChanged(false, true) runs after both flags above are
                // already set.
                execute(
                    scope,
                    focusManager,
                    keyboard,
                    newerMessageCount,
                    targetViewportPadding,
                    messages,
                    listState,
                    scrollJob,
                    coordinator,
                    currentMessages,
                    initialViewportReady,
                    focusRequester,
                    coordinator.visibleBottomChanged(false, true)
                )
                // Runs only after execute returns; the anchor then comes from
                // currentMessages.value at that moment, not from the messages list fixed at
                // construction.
                targetViewportPadding.userDragStarted()
                historyAnchor.value =
                    listState.captureHistoryAnchor(currentMessages.value)
            }
            is DragInteraction.Stop, is DragInteraction.Cancel -> {
                // Stop and Cancel end a drag the same way, and no scroll or anchor state is
                // touched.
                userDragging.value = false
            }
        }
    }
}
