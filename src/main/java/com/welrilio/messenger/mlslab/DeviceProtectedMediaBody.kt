package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.media.Voice

/** Voice messages, video notes and video clips that a linked device can fetch and open. */
object DeviceProtectedMediaBody {
    private fun media(body: String?): ProtectedAttachment? =
        body?.let(ProtectedAttachment::parse)?.takeIf { it is Voice || it is VideoNote || it is VideoClip }

    @JvmStatic
    fun content(body: String?): String? = media(body)?.let { ForwardedContent.unwrap(body!!) }

    @JvmStatic
    fun kind(body: String?): String? = when (media(body)) {
        is Voice -> "voice"
        is VideoNote -> "video-note"
        is VideoClip -> "video-clip"
        else -> null
    }

    /** The size of the encrypted object the device downloads. */
    @JvmStatic
    fun ciphertextSize(body: String?): Long = checkNotNull(media(body)) { "invalid_device_media" }.size.toLong()

    @JvmStatic
    fun validate(body: String?, conversationId: String?, messageId: String?, sender: String?) {
        val media = media(body)
        check(
            media != null && media.conversationId == conversationId && media.messageId == messageId &&
                media.sender == sender,
        ) { "invalid_device_media" }
    }
}
