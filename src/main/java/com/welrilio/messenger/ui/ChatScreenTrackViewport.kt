/*
 * Streams the set of mostly visible incoming, non-system message ids and hands each new set to
 * markDisplayed. snapshotFlow re-reads the loaded flag, window focus, list layout and messages
 * whenever they change. collectLatest cancels a pending report when the set changes, so only a set
 * that stays put through markDisplayed's delay gets reported.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.WindowInfo
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.max
import kotlin.math.min

internal suspend fun trackViewport(
    receiptWindow: WindowInfo,
    listState: LazyListState,
    conversationLoaded: MutableState<Boolean>,
    currentMessages: State<List<Message>>,
    conversationViewModel: ChatViewModel,
    conversationId: State<String?>,
) {
    snapshotFlow {
        // An empty set makes markDisplayed report nothing and cancels any pending report.
        if (!conversationLoaded.value || !receiptWindow.isWindowFocused) {
            emptySet()
        } else {
            val layout = listState.layoutInfo
            // Keys of items showing at least 60% of their height (or of the viewport).
            val fullyVisibleKeys = layout.visibleItemsInfo
                .filter { item ->
                    val visible = min(item.offset + item.size, layout.viewportEndOffset) -
                        max(item.offset, layout.viewportStartOffset)
                    // Example: a 1000px item in an 800px viewport needs 480px visible, while a
                    // 100px item needs 60px.
                    visible > 0 &&
                        visible >= min(item.size, layout.viewportEndOffset - layout.viewportStartOffset) * 0.6f
                }
                .map { it.key }
                .toSet()
            currentMessages.value
                .filterNot { it.isOwn || it.systemEvent }
                .filter { it.clientId in fullyVisibleKeys }
                .map { it.clientId }
                .toSet()
        }
    }
        .collectLatest { markDisplayed(conversationViewModel, conversationId, it) }
}
