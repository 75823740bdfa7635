package com.welrilio.messenger.data

import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.GroupEncryption

/**
 * Groups and direct chats refresh separately. If the matching encryption is null, nothing happens.
 */
internal suspend fun ChatRepository.refreshEncryption(conversation: SocialConversation, conversationId: String) {
    check(canSynchronize())
    if (conversation.isGroup) {
        groupEncryption?.refresh(conversationId)
    } else {
        directEncryption?.refresh(conversationId)
    }
}
