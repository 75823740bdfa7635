/*
 * Decides which local messages may be sent over a nearby link and which incoming frames are
 * accepted. Both checks allow plain text within limits, deletions of another message by canonical
 * UUID without a reply, read receipts and stickers. Edits are refused in both, and system events
 * are refused unless they are read receipts. text and deletion hold the shared rules.
 */
package com.welrilio.messenger.nearby

import com.welrilio.messenger.data.LikeAction
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.network.StructuredContent
import com.welrilio.messenger.stickers.Sticker
import java.util.UUID
import org.json.JSONObject

/** Content rules for nearby chat messages and incoming frames. */
object NearbyContent {
    /**
     * Forwarded bodies are refused first, and then any read receipt passes. A sticker passes
     * without a text body but must not also be a deletion.
     */
    fun supported(message: Message): Boolean = !message.body.startsWith("shumim-forward-v1:") &&
        (ReadReceipt.from(message) != null ||
            (!message.systemEvent && message.editOf == null && (
                text(message.body) && (message.deleteOf == null || message.replyToClientMessageId == null &&
                    deletion(message.deleteOf, message.clientId))
                    || message.deleteOf == null && Sticker.from(message) != null
                )))

    /**
     * messageId is the frame's own id, so a frame that names itself in delete is refused.
     */
    fun accepts(frame: JSONObject, messageId: String): Boolean {
        if (frame.has("edit")) return false
        val body = frame.optString("body")
        if (frame.has("content") || frame.has("contentVersion")) {
            if (frame.has("delete")) return false
            val content = frame.optString("content")
            // A missing contentVersion yields -1 and is refused, so a frame carrying content must
            // be version 3 or 4.
            return when (frame.optInt("contentVersion", -1)) {
                3 -> !frame.has("reply") &&
                    body == "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0447\u0442\u0435\u043d\u0438\u044f" &&
                    ReadReceipt.parse(content) != null
                // An unparseable sticker gives null, which never equals body because optString
                // never returns null.
                4 -> Sticker.parse(content)?.label == body
                else -> false
            }
        }
        if (!text(body)) return false
        if (frame.has("delete")) {
            val deleted = frame.getString("delete")
            if (!deletion(deleted, messageId) || frame.has("reply")) return false
        }
        return true
    }

    // A deletion must target another message by its canonical UUID.
    private fun deletion(target: String, message: String): Boolean =
        target != message && target.length == 36 &&
            runCatching { UUID.fromString(target).toString() == target }.getOrNull() == true

    /**
     * For example, a 4,001-character body or one made only of spaces is refused before the format
     * checks run.
     */
    private fun text(body: String): Boolean = body.isNotBlank() && body.length <= 4_000 &&
        !StructuredContent.isStructured(body) && !body.startsWith("shumim-photo-v1:") && LikeAction.parse(body) == null
}
