/*
 * Asks the coordinator to classify how the message list changed, then either runs the one-time
 * initial viewport setup or executes the resulting intent. A ShowNewer intent first restores the
 * saved history anchor. The new list is stored only at the end, so each call compares against the
 * list from the last call that finished.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.welrilio.messenger.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun handleDatasetChange(
    coordinator: ChatInteractionCoordinator,
    messages: List<Message>,
    previousMessages: MutableState<List<Message>>,
    historyAnchor: MutableState<ChatHistoryAnchor?>,
    listState: LazyListState,
    initialViewportReady: MutableState<Boolean>,
    targetViewportPadding: ChatTargetPadding,
    scope: CoroutineScope,
    scrollJob: MutableState<Job?>,
    currentMessages: State<List<Message>>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    newerMessageCount: MutableState<Int>,
    focusRequester: FocusRequester
) {
    val datasetIntent = coordinator.datasetChanged(
        previousMessages.value,
        messages
    )
    if (datasetIntent is ChatInteractionIntent.ShowNewer) {
        historyAnchor.value?.let { anchor ->
            anchor.resolveIndex(messages)?.let { index ->
                listState.requestScrollToItem(index + 1, -anchor.offset)
            }
        }
    }
    // Initial setup runs only while the viewport is not ready, the list is non-empty and the
    // intent is None. Every other case goes to execute, including None once setup is done.
    if (
        !initialViewportReady.value &&
        messages.isNotEmpty() &&
        datasetIntent == ChatInteractionIntent.None
    ) {
        chatScreenLaunchLatest(
            targetViewportPadding, messages, listState, scope, scrollJob, coordinator, currentMessages, initialViewportReady
        )
    } else {
        execute(
            scope = scope,
            focusManager = focusManager,
            keyboard = keyboard,
            newerMessageCount = newerMessageCount,
            targetViewportPadding = targetViewportPadding,
            messages = messages,
            listState = listState,
            scrollJob = scrollJob,
            coordinator = coordinator,
            currentMessages = currentMessages,
            initialViewportReady = initialViewportReady,
            focusRequester = focusRequester,
            intent = datasetIntent
        )
    }
    // If either branch is cancelled while suspended, this line is skipped and the old list stays
    // as the baseline.
    previousMessages.value = messages
}
