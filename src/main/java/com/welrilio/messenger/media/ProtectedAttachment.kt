/*
 * Common contract for encrypted message attachments: ids binding them to a message, sender, size,
 * hash, body serialization, plaintext validation and decryption. Its companion turns a message
 * body into a concrete attachment, and it only returns attachments that are bound to the message
 * they arrived in.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.Message

interface ProtectedAttachment {
    val messageId: String
    val conversationId: String
    val sender: String
    val id: String
    val size: Int
    val sha256: String
    /**
     * Attachments are not view-once unless an implementation overrides this.
     */
    val viewOnce: Boolean get() = false

    fun body(): String

    fun validatePlain(bytes: ByteArray)

    /**
     * Decrypts with the given server id and returns plaintext, which callers here zero after use.
     */
    fun decrypt(server: String, ciphertext: ByteArray): ByteArray

    companion object {
        /**
         * Forwarding wrappers are removed first, and then the parsers are tried in a fixed order.
         * The first match wins, and null is returned when none matches.
         */
        fun parse(body: String): ProtectedAttachment? {
            val content = ForwardedContent.unwrap(body)
            Photo.parse(content)?.let { return it }
            Voice.parse(content)?.let { return it }
            Music.parse(content)?.let { return it }
            PlaylistAttachment.parse(content)?.let { return it }
            VideoClip.parse(content)?.let { return it }
            VideoNote.parse(content)?.let { return it }
            return PlaceAttachment.parse(content)
        }

        fun from(message: Message): ProtectedAttachment? {
            // Messages that failed local protection, are unverified legacy or were deleted for
            // everyone never yield an attachment.
            if (
                message.localProtectionFailed ||
                message.unverifiedLegacy ||
                message.deletedForEveryone
            ) {
                return null
            }
            // The attachment must be bound to this message and its conversation.
            val value = parse(message.body)
                ?.takeIf { it.messageId == message.clientId && it.conversationId == message.conversationId }
                ?: return null
            // Foreign messages must come from the attachment's own sender.
            return value.takeIf {
                // Own messages skip the sender comparison.
                message.isOwn || it.sender == message.senderDeviceId
            }
        }
    }
}
