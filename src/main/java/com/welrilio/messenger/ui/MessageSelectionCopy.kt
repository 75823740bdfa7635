/*
 * Copies the view model's current selection to the clipboard as photo previews separated by blank
 * lines, then returns every selected message's distinct client id.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.media.photoPreview

internal suspend fun MessageSelectionCopy(viewModel: ChatViewModel, selected: List<Message>, clipboard: ClipboardManager): Set<String> {
    val current = viewModel.currentSelection(selected)
    // An empty current selection leaves the clipboard untouched, though ids are still returned.
    if (current.isNotEmpty()) clipboard.setText(AnnotatedString(current.joinToString("\n\n") { photoPreview(it.body) }))
    return selected.mapTo(LinkedHashSet()) { it.clientId }
}
