/*
 * Exposes the view model's removePhoto as a function value taking one path string.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel

private class RemovePhotoRef(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(path: String) {
        viewModel.removePhoto(path)
    }
}
