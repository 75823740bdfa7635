/*
 * Wraps the view model's photo cancel call as a no-argument function.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel

private class CancelPhotoRef(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelPhoto()
    }
}
