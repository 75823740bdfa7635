package com.welrilio.messenger.data

internal fun ChatRepository.applyConversationArchived(
    archived: Boolean,
    id: String,
) {
    // Unarchiving puts the conversation back into the list by id.
    if (archived) {
        database.archiveConversation(id)
    } else {
        database.restoreConversationToList(id)
    }
}
