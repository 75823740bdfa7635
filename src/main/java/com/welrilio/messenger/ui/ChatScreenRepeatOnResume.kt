/*
 * Restarts viewport tracking each time the lifecycle reaches RESUMED, so displayed-message reports
 * are only gathered while the screen is resumed.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.WindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal suspend fun repeatOnResume(
    receiptLifecycle: Lifecycle,
    receiptWindow: WindowInfo,
    listState: LazyListState,
    conversationLoaded: MutableState<Boolean>,
    currentMessages: State<List<Message>>,
    conversationViewModel: ChatViewModel,
    conversationId: State<String?>,
) {
    // repeatOnLifecycle cancels the block when the lifecycle drops below RESUMED and launches it
    // again on the next resume; the call suspends until the lifecycle is destroyed.
    receiptLifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        trackViewport(
            receiptWindow = receiptWindow,
            listState = listState,
            conversationLoaded = conversationLoaded,
            currentMessages = currentMessages,
            conversationViewModel = conversationViewModel,
            conversationId = conversationId,
        )
    }
}
