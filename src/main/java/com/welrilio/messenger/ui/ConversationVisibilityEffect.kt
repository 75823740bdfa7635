/*
 * Marks the conversation hidden on the view model once the owning Compose effect is disposed.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welrilio.messenger.ChatViewModel

internal class ConversationVisibilityEffect(
    private val viewModel: ChatViewModel
) : DisposableEffectResult {
    override fun dispose() = viewModel.setConversationVisible(false)
}
