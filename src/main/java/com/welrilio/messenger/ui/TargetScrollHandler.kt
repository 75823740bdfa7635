/*
 * Moves the chat list to a target message id. It clears any highlight, recenters the viewport
 * padding and runs the shared execute step. It then replaces any running scroll job with a new
 * ScrollToTargetCoroutine, so scrollJobState holds at most one job at a time.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class TargetScrollHandler(
    private val targetViewportPadding: ChatTargetPadding,
    private val listState: LazyListState,
    private val coordinator: ChatInteractionCoordinator,
    private val scope: CoroutineScope,
    private val highlightedMessageIdState: MutableState<String?>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val newerMessageCountState: MutableState<Int>,
    private val messages: List<Message>,
    private val scrollJobState: MutableState<Job?>,
    private val currentMessagesState: State<List<Message>>,
    private val initialViewportReadyState: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(target: String) {
        // The highlight is cleared before scrolling. The coroutine gets the same state, so any new
        // highlight has to come from it.
        highlightedMessageIdState.value = null
        targetViewportPadding.center(listState.targetCenterPadding())
        // visibleBottomChanged(false, true) is called on the coordinator before execute runs, and
        // its result becomes execute's last argument.
        execute(scope, focusManager, keyboard, newerMessageCountState, targetViewportPadding, messages, listState, scrollJobState, coordinator, currentMessagesState, initialViewportReadyState, focusRequester, coordinator.visibleBottomChanged(false, true))
        // Cancelling the previous job stops two scrolls from moving listState at the same time.
        scrollJobState.value?.cancel()
        scrollJobState.value = scope.launch(block = ScrollToTargetCoroutine(viewModel, target, listState, targetViewportPadding, currentMessagesState, highlightedMessageIdState))
    }
}
