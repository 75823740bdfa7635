package com.welrilio.messenger.mlslab

import com.welrilio.messenger.network.BrowserDeviceRoster
import com.welrilio.messenger.network.BrowserLinkQr

/** The object id of one attachment in one device context: a hash over everything it belongs to. */
object DevicePhotoObject {
    @JvmStatic
    fun id(server: String, conversationId: String, contextId: String, sender: String, messageId: String, attachmentId: String): String =
        BrowserDeviceRoster.hash(
            listOf("shumim-device-photo-v1", server, conversationId, contextId, sender, messageId, attachmentId)
                .joinToString(",", "[", "]", transform = BrowserLinkQr::quote).toByteArray(Charsets.UTF_8),
        )
}
