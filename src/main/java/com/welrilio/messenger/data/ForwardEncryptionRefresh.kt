package com.welrilio.messenger.data

/** Refreshes the group or direct encryption session for the forward target, if one exists. */
internal suspend fun ChatRepository.refreshForwardEncryption(chat: SocialConversation, target: String) {
    // Throws IllegalStateException before any session refresh when synchronization is unavailable.
    check(canSynchronize())
    if (chat.isGroup) groupEncryption?.refresh(target)
    else directEncryption?.refresh(target)
}
