package com.welrilio.messenger.data

/**
 * Reloading the history means loading the current history again.
 */
internal suspend fun ChatRepository.reloadHistory() = loadCurrentHistory()
