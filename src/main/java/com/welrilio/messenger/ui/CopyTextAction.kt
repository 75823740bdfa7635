/*
 * Copies a message's body to the clipboard as plain annotated text, after passing it through
 * photoPreview.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.welrilio.messenger.data.Message
import com.welrilio.messenger.media.photoPreview

internal class CopyTextAction(
    private val clipboard: ClipboardManager,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // The clipboard receives whatever photoPreview returns for the body.
        clipboard.setText(AnnotatedString(photoPreview(message.body)))
    }
}
