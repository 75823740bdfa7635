/*
 * Encodes gesture messages as a fixed prefix followed by JSON and decides whether a stored message
 * is an authentic gesture. body() writes the format, and parse() reads it back with strict checks,
 * returning null on any mismatch. from() first drops edited, deleted, reply and system messages
 * and handles music LISTEN bodies; after that it accepts a send only when its gestureId equals the
 * message clientId, and an accept only when the clientId equals acceptanceId() derived from the
 * conversation, gesture and sender device.
 */
package com.welrilio.messenger.gestures

import com.welrilio.messenger.data.Message
import com.welrilio.messenger.media.Music
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

data class GestureEvent(
    val gestureId: String,
    val kind: GestureKind,
    val accept: Boolean = false,
    val inReplyTo: String? = null,
) {
    val label get() = if (accept) kind.acceptedTitle else kind.title

    /**
     * inReplyToGestureId is written only when non-null; parse() reads the result back only if
     * every id is a canonical UUID and any reply id belongs to a HUG send with a different id.
     */
    fun body() = JSONObject()
        .put("v", 1)
        .put("catalogVersion", 1)
        .put("type", if (accept) TYPE_ACCEPT else TYPE_SEND)
        .put("gestureId", gestureId)
        .put("kind", kind.wire)
        .apply { inReplyTo?.let { put("inReplyToGestureId", it) } }
        .let { "$PREFIX$it" }

    companion object {
        const val PREFIX = "shumim-gesture-v1:"
        private const val TYPE_SEND = "gesture.send"
        private const val TYPE_ACCEPT = "gesture.accept"

        fun from(message: Message): GestureEvent? {
            if (message.localProtectionFailed ||
                message.unverifiedLegacy ||
                message.deletedForEveryone ||
                message.systemEvent ||
                message.editOf != null ||
                message.deleteOf != null ||
                message.replyToClientMessageId != null
            ) return null
            // A body that Music.parse recognises never reaches the gesture parser: the return
            // inside let yields either a LISTEN event or null.
            Music.parse(message.body)?.let { music ->
                return if (
                    music.listen &&
                    music.messageId == message.clientId &&
                    music.conversationId == message.conversationId &&
                    (message.isOwn || music.sender == message.senderDeviceId)
                ) GestureEvent(music.messageId, GestureKind.LISTEN) else null
            }
            val event = parse(message.body) ?: return null
            // The accept branch needs a sender device id; runCatching turns a conversation id or
            // device id that is not a canonical UUID into a failed check instead of an exception.
            val authentic = if (!event.accept) {
                event.gestureId == message.clientId
            } else {
                val sender = message.senderDeviceId ?: return null
                runCatching {
                    acceptanceId(message.conversationId, event.gestureId, sender) == message.clientId
                }.getOrDefault(false)
            }
            return event.takeIf { authentic }
        }

        fun parse(body: String): GestureEvent? {
            // The 1024-character limit counts the prefix too and is checked before any JSON
            // parsing.
            if (!body.startsWith(PREFIX) || body.length > 1024) return null
            // Any missing key, wrong type or failed require inside this block is caught, and parse
            // returns null.
            return runCatching {
                val root = JSONObject(body.removePrefix(PREFIX))
                require(root.getInt("v") == 1 && root.getInt("catalogVersion") == 1)
                val type = root.getString("type")
                require(type in setOf(TYPE_SEND, TYPE_ACCEPT))
                // single throws when no entry's wire matches, so an unknown kind rejects the whole
                // body.
                val kind = GestureKind.entries.single { it.wire == root.getString("kind") }
                val id = root.getString("gestureId").also(::requireUuid)
                val reply = if (root.has("inReplyToGestureId")) {
                    root.getString("inReplyToGestureId").also(::requireUuid)
                } else {
                    null
                }
                // A reply id is allowed only on a HUG send and must differ from the gesture's own
                // id.
                require(reply == null || (type == TYPE_SEND && kind == GestureKind.HUG && reply != id))
                // Only reciprocal kinds can be accepted.
                require(type != TYPE_ACCEPT || kind.reciprocal)
                GestureEvent(id, kind, type == TYPE_ACCEPT, reply)
            }.getOrNull()
        }

        /**
         * Deterministic, so every device computes the same id for the same three inputs; each
         * input must be a canonical UUID, otherwise an IllegalArgumentException is thrown.
         */
        fun acceptanceId(chat: String, gesture: String, recipient: String): String {
            listOf(chat, gesture, recipient).forEach(::requireUuid)
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest("shumim-gesture-accept-v1:$chat:$gesture:$recipient".toByteArray())
            // Stamp version 5 and the RFC 4122 variant onto the hash to form a name-based UUID.
            bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x50).toByte()
            bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
            // ByteBuffer reads big-endian, so the first 16 of the 32 digest bytes become the two
            // UUID halves and the other 16 are ignored.
            val input = ByteBuffer.wrap(bytes)
            return UUID(input.long, input.long).toString()
        }

        private fun requireUuid(value: String) {
            // The round trip rejects forms that UUID.fromString accepts but toString would
            // rewrite, such as uppercase hex or short groups like "1-1-1-1-1".
            require(UUID.fromString(value).toString() == value)
        }
    }
}
