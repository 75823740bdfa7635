/*
 * Deletes selected messages via the view model's deleteSelected, with its flag argument false.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal suspend fun MessageSelectionDelete(viewModel: ChatViewModel, selected: List<Message>) =
    viewModel.deleteSelected(selected, false)
