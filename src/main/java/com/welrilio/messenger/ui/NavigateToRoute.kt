/*
 * Applies a requested back stack, but routes starting with chat: or details: first select the
 * conversation named after the first colon; if selection fails, the stack resets to chats and an
 * error is shown.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal suspend fun navigateToRoute(
    route: String,
    viewModel: ChatViewModel,
    next: List<String>,
    stackState: MutableState<List<String>>,
    errorState: MutableState<String?>,
) {
    if (!route.startsWith("chat:") && !route.startsWith("details:")) {
        setStack(stackState, next)
        return
    }
    // For example, chat:abc selects abc, and chat:a:b selects a:b.
    if (viewModel.selectConversation(route.substringAfter(':'))) {
        setStack(stackState, next)
        return
    }
    setStack(stackState, listOf("chats"))
    setError(
        errorState,
        uiText(
            R.string.copy_b46bd7cc2ce1,
            "Этот чат недоступен. Список чатов обновлён.",
        ),
    )
}
