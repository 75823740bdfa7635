/*
 * Connects a lazy chat list's interaction stream to a ChatScreenInteractionCollector and forwards
 * all the shared screen state that the collector reads and writes. Calling invoke suspends while
 * the flow is collected. It returns only when the flow completes or the calling coroutine is
 * cancelled, so it needs a coroutine of its own.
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

internal class ChatScreenInteractionEffect(
    private val listState: LazyListState,
    private val coordinator: ChatInteractionCoordinator,
    private val targetViewportPadding: ChatTargetPadding,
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
) {
    suspend operator fun invoke() {
        // One collector instance handles every interaction of this collection, so each drag start
        // reuses the messages list captured when this effect was built. The two constructors order
        // their parameters differently, so arguments here follow the collector's positional order.
        listState.interactionSource.interactions.collect(ChatScreenInteractionCollector(
            coordinator,
            targetViewportPadding,
            listState,
            userDragging,
            userScrollPending,
            scope,
            focusManager,
            keyboard,
            newerMessageCount,
            messages,
            scrollJob,
            currentMessages,
            initialViewportReady,
            focusRequester,
            historyAnchor
        ))
    }
}
