/*
 * Opens a direct conversation with a sender handle through the transport and returns the resulting
 * remote conversation.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.RemoteDirectConversation
import com.welrilio.messenger.network.SocialMessageTransport

internal suspend fun chatOpenDirectConversation(
    client: SocialMessageTransport,
    senderHandle: String,
): RemoteDirectConversation = client.openDirectConversation(senderHandle)
