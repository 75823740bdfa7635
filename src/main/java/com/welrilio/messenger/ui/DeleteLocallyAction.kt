/*
 * Deletes a message only on this device after handing the chat's focus, keyboard, scroll and
 * viewport state to execute. coordinator.delete() supplies execute's final argument. Only once
 * execute returns is the message removed through the view model.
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

internal class DeleteLocallyAction(
    private val coordinator: ChatInteractionCoordinator,
    private val viewModel: ChatViewModel,
    private val message: Message,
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
     * Keeps the State object, not a copy of its list, so later changes to the list it holds stay
     * visible here; messages, by contrast, stays the list given at construction.
     */
    private val currentMessages = currentMessagesState

    override fun invoke() {
        // Kotlin evaluates arguments left to right, so coordinator.delete() runs before execute's
        // body starts.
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
            coordinator.delete(),
        )
        // Removal happens after execute, so execute runs while the message is still in the view
        // model.
        viewModel.deleteLocally(message)
    }
}
