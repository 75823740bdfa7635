package com.welrilio.messenger.data

/** Refreshes the group or direct encryption state for the given target of the chat. */
internal fun ChatRepository.refreshSharePlaylistSource(
    chat: SocialConversation,
    target: String,
) {
    // Throws IllegalStateException when synchronization is not currently possible.
    check(canSynchronize())
    // Does nothing if the matching encryption component is null.
    if (chat.isGroup()) groupEncryption?.refresh(target) else directEncryption?.refresh(target)
}
