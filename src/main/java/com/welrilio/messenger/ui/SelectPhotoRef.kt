/*
 * Exposes the view model's selectPhoto as a function value taking one path string.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel

private class SelectPhotoRef(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(path: String) {
        viewModel.selectPhoto(path)
    }
}
