package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** What the message list does after a user action or a change of its messages. */
internal sealed interface ChatInteractionIntent {
    data object None : ChatInteractionIntent

    /** Go to the newest message, focusing the composer when [focus] is set. */
    data class ShowLatest(val focus: Boolean) : ChatInteractionIntent

    /** [count] newer messages arrived below while the reader stays up in the history. */
    data class ShowNewer(val count: Int) : ChatInteractionIntent
}

/**
 * Decides whether the list follows its newest message. The user's own scrolling stops following,
 * reaching the bottom resumes it; replying and own new messages bring the list down.
 */
internal class ChatInteractionCoordinator {
    /** How a swipe answers a message; the screen sets it. */
    var onReply: (Message) -> Unit = {}

    var followsBottom by mutableStateOf(true)
        private set

    fun visibleBottomChanged(atBottom: Boolean, hasPendingUserScroll: Boolean): ChatInteractionIntent {
        if (atBottom) followsBottom = true else if (hasPendingUserScroll) followsBottom = false
        return ChatInteractionIntent.None
    }

    fun beginReply(): ChatInteractionIntent {
        followsBottom = true
        return ChatInteractionIntent.ShowLatest(focus = true)
    }

    /** A swipe asks for a reply to [message]. */
    fun reply(message: Message) = onReply(message)

    fun delete(): ChatInteractionIntent =
        if (followsBottom) ChatInteractionIntent.ShowLatest(focus = false) else ChatInteractionIntent.None

    fun datasetChanged(old: List<Message>, new: List<Message>): ChatInteractionIntent {
        val lastOld = old.lastOrNull()?.clientId ?: return ChatInteractionIntent.None
        val at = new.indexOfLast { it.clientId == lastOld }
        val appended = if (at < 0) return ChatInteractionIntent.None else new.size - 1 - at
        if (appended == 0) return ChatInteractionIntent.None
        if (followsBottom || new.takeLast(appended).any { it.isOwn }) {
            followsBottom = true
            return ChatInteractionIntent.ShowLatest(focus = false)
        }
        return ChatInteractionIntent.ShowNewer(appended)
    }
}

/** Carries out [intent]; the list holds one leading item before the messages. */
internal fun execute(
    scope: CoroutineScope,
    focusManager: FocusManager?,
    keyboard: SoftwareKeyboardController?,
    newerMessageCount: MutableState<Int>,
    targetViewportPadding: ChatTargetPadding,
    messages: List<Message>,
    listState: LazyListState,
    scrollJob: MutableState<Job?>,
    coordinator: ChatInteractionCoordinator,
    currentMessages: State<List<Message>>,
    initialViewportReady: MutableState<Boolean>,
    focusRequester: FocusRequester,
    intent: ChatInteractionIntent,
) {
    when (intent) {
        ChatInteractionIntent.None -> Unit
        is ChatInteractionIntent.ShowNewer -> newerMessageCount.value += intent.count
        is ChatInteractionIntent.ShowLatest -> {
            newerMessageCount.value = 0
            if (intent.focus) {
                focusRequester.requestFocus()
                keyboard?.show()
            }
            scrollJob.value?.cancel()
            targetViewportPadding.clear()
            scrollJob.value = scope.launch { listState.scrollToItem(currentMessages.value.size) }
        }
    }
}

/** First placement of a conversation: at its newest message. */
internal fun chatScreenLaunchLatest(
    targetViewportPadding: ChatTargetPadding,
    messages: List<Message>,
    listState: LazyListState,
    scope: CoroutineScope,
    scrollJob: MutableState<Job?>,
    coordinator: ChatInteractionCoordinator,
    currentMessages: State<List<Message>>,
    initialViewportReady: MutableState<Boolean>,
) {
    scrollJob.value?.cancel()
    targetViewportPadding.clear()
    scrollJob.value = scope.launch {
        listState.scrollToItem(messages.size)
        initialViewportReady.value = true
    }
}

internal fun LazyListState.isNearChatBottom(): Boolean = !canScrollForward

/** The first message on screen and its offset, so a change of the list can keep it in place. */
internal fun LazyListState.captureHistoryAnchor(messages: List<Message>): ChatHistoryAnchor? {
    val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index >= 1 } ?: return null
    val message = messages.getOrNull(item.index - 1) ?: return null
    return ChatHistoryAnchor(message.clientId, item.offset)
}

/** How far the history moves when the bottom inset changes from [previous] to [inset]. */
internal fun historyViewportScrollDelta(previous: Int, inset: Int): Int = inset - previous

/** Only a reader up in the history, with no jump to a message running, keeps the content in place. */
internal fun shouldCompensateHistoryViewport(followsBottom: Boolean, hasTargetedNavigationJob: Boolean): Boolean =
    !followsBottom && !hasTargetedNavigationJob

/** The jump to [target]: load it if needed, center and highlight it. */
internal fun ScrollToTargetCoroutine(
    viewModel: ChatViewModel,
    target: String,
    listState: LazyListState,
    targetViewportPadding: ChatTargetPadding,
    currentMessages: State<List<Message>>,
    highlightedMessageId: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    revealAndCenterMessage(viewModel, target, listState, targetViewportPadding, currentMessages, highlightedMessageId)
}
