package com.welrilio.messenger.data

internal suspend fun ChatRepository.shareCassetteBlock() {
    // Sharing only reloads the current history; this block does nothing else.
    loadCurrentHistory()
}
