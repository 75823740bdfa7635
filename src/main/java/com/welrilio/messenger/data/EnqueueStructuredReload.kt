package com.welrilio.messenger.data

/**
 * Refreshes by reloading the current history in full.
 */
internal suspend fun ChatRepository.enqueueStructuredReload() {
    loadCurrentHistory()
}
