/*
 * Joins a parsed place message with the protected media it carries. Every attachment property and
 * decryption call goes to that media, while body() comes from the place.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.location.PlaceMessage

data class PlaceAttachment(
    val place: PlaceMessage,
    val media: ProtectedAttachment
) : ProtectedAttachment {
    override val id: String get() = media.id
    override val conversationId: String get() = media.conversationId
    override val messageId: String get() = media.messageId
    override val sender: String get() = media.sender
    override val sha256: String get() = media.sha256
    override val size: Int get() = media.size
    override val viewOnce: Boolean get() = media.viewOnce
    override fun decrypt(server: String, ciphertext: ByteArray): ByteArray = media.decrypt(server, ciphertext)
    override fun validatePlain(bytes: ByteArray) = media.validatePlain(bytes)
    override fun body(): String = place.body()

    companion object {
        fun parse(body: String): PlaceAttachment? {
            val place = PlaceMessage.parse(body) ?: return null
            val mediaBody = place.attachment ?: return null
            // Photo is tried first, and Voice only when Photo.parse returns null. Any other
            // attachment text makes parse return null.
            val media = Photo.parse(mediaBody) ?: Voice.parse(mediaBody) ?: return null
            return PlaceAttachment(place, media)
        }
    }
}
