/*
 * Only a clip holding exactly one item with text is converted. Anything else, including a null
 * entry, goes to or comes from the delegate unchanged. Converted clips are rebuilt as new
 * plain-text clips that keep only the original label, and nativeClipboard exposes the delegate's
 * manager without any conversion.
 */
package com.welrilio.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Clipboard wrapper: text copied out of the editor is decoded and turned into
 * plain text, and pasted text is encoded for the editor.
 */
class ExpressionImeClipboard(
    private val delegate: Clipboard,
    private val codec: ExpressionImeCodec,
    private val plain: (String) -> String,
) : Clipboard {
    override suspend fun getClipEntry(): ClipEntry? {
        val entry = delegate.getClipEntry() ?: return null
        val clip = entry.clipData
        if (clip.itemCount != 1) return entry
        // On paste the text is passed through codec.encode, and the original clip's description is
        // not carried over apart from its label.
        val raw = clip.getItemAt(0).text?.toString() ?: return entry
        return ClipEntry(
            ClipData.newPlainText(
                clip.description.label,
                codec.encode(TextFieldValue(raw)).text,
            ),
        )
    }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        val clip = clipEntry?.clipData
        val copied = if (clip != null && clip.itemCount == 1) {
            clip.getItemAt(0)?.text?.toString()
        } else {
            null
        }
        if (copied == null || clip == null) {
            delegate.setClipEntry(clipEntry)
            return
        }
        // Copying decodes first and then applies plain, so the stored text is whatever plain makes
        // of the decoded value.
        val transferred = plain(codec.decode(TextFieldValue(copied)).text)
        delegate.setClipEntry(
            ClipEntry(ClipData.newPlainText(clip.description.label, transferred)),
        )
    }

    override val nativeClipboard: ClipboardManager
        get() = delegate.nativeClipboard
}
