/*
 * Suspending wrapper that has the view model clear its gesture error.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel

internal suspend fun clearGestureErrorOnce(viewModel: ChatViewModel) {
    viewModel.clearGestureError()
}
