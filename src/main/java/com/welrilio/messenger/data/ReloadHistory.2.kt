package com.welrilio.messenger.data

/**
 * Delegates entirely to loadCurrentHistory, with no checks of its own.
 */
internal suspend fun ChatRepository.reloadHistory() {
    loadCurrentHistory()
}
