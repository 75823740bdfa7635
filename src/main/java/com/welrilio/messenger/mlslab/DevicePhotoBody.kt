package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.media.Photo

/** A photo body, possibly forwarded, that a linked device can fetch and open. */
object DevicePhotoBody {
    /** The photo body itself, unwrapped from a forward, or null when the body holds no photo. */
    @JvmStatic
    fun content(body: String?): String? = body?.let(ForwardedContent::unwrap)?.takeIf { Photo.parse(it) != null }

    /** The photo must belong to the given conversation, message and sender. */
    @JvmStatic
    fun validate(body: String?, conversationId: String?, messageId: String?, sender: String?) {
        val photo = content(body)?.let(Photo::parse)
        check(
            photo != null && photo.conversationId == conversationId && photo.messageId == messageId &&
                photo.sender == sender,
        ) { "invalid_device_photo" }
    }
}
