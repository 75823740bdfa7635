/*
 * Click action that selects a message for editing in the view model. It then runs execute with the
 * chat screen state and the coordinator's beginReply result. When beginReply is called and execute
 * starts, selectEdit has already returned, so both see the edit selection in place.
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

internal class SelectEditAndReplyAction(
    private val viewModel: ChatViewModel,
    private val message: Message,
    private val coordinator: ChatInteractionCoordinator,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val newerMessageCount: MutableState<Int>,
    private val targetViewportPadding: ChatTargetPadding,
    private val messages: List<Message>,
    private val listState: LazyListState,
    private val scrollJob: MutableState<Job?>,
    private val currentMessages: State<List<Message>>,
    private val initialViewportReady: MutableState<Boolean>,
    private val focusRequester: FocusRequester
) : Function0<Unit> {
    override fun invoke() {
        viewModel.selectEdit(message)
        // coordinator.beginReply() is evaluated as the final argument, after the preceding ones
        // and before execute's body runs. The argument order matches the drag-start call in
        // ChatScreenInteractionCollector, with only the last argument differing.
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
            coordinator.beginReply()
        )
    }
}
