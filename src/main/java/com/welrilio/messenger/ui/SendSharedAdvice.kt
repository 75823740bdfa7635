/*
 * Appends shared advice text to the target conversation's draft, clears the pending share and
 * opens that conversation; failures become an error message, and the sharing flag is reset in
 * every outcome.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

internal suspend fun sendSharedAdvice(
    viewModel: ChatViewModel,
    target: SocialConversation,
    text: String,
    adviceShareState: MutableState<String?>,
    errorState: MutableState<String?>,
    sharingAdviceState: MutableState<Boolean>,
    stackState: MutableState<List<String>>,
    navigation: Channel<List<String>>,
) {
    try {
        viewModel.appendSharedDraft(target.conversationId, text)
        // Reached only if the append succeeded, so a failed append leaves the share pending.
        setAdviceShare(adviceShareState, null)
        openRoute(stackState, navigation, target.conversationId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        setError(
            errorState,
            error.message ?: uiText(R.string.copy_1e865942bae2, "Не удалось открыть черновик"),
        )
    } finally {
        setSharingAdvice(sharingAdviceState, false)
    }
}
