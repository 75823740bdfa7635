package com.welrilio.messenger.data

/** Reloads the history of the current conversation. */
internal suspend fun ChatRepository.refreshToggleLikeHistory() {
    loadCurrentHistory()
}
