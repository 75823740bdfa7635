/*
 * Starts a reply: the view model selects the message first, then execute gets the chat's focus,
 * keyboard, scroll and viewport state. coordinator.beginReply() supplies its last argument. The
 * order differs from local deletion, where the view model call comes after execute.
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

internal class ReplyAction(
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
    currentMessagesState: State<List<Message>>,
    private val initialViewportReady: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
) : () -> Unit {
    /**
     * Holding the State, not its value, lets the list seen here change after construction, while
     * messages stays fixed.
     */
    private val currentMessages = currentMessagesState

    override fun invoke() {
        // Runs before beginReply and execute, so both run with the reply already selected.
        viewModel.selectReply(message)
        // beginReply() is evaluated after the other arguments, before execute's body.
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
            coordinator.beginReply(),
        )
    }
}
