/*
 * Same deleteSelected call as MessageSelectionDelete, but with the flag argument true.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal suspend fun MessageSelectionDeleteAll(viewModel: ChatViewModel, selected: List<Message>) =
    viewModel.deleteSelected(selected, true)
