package com.welrilio.messenger.data

/** Reloads the current history after forwarding. */
internal suspend fun ChatRepository.loadForwardHistory() {
    // Uses loadCurrentHistory's default argument, unlike the selection path, which passes false.
    loadCurrentHistory()
}
