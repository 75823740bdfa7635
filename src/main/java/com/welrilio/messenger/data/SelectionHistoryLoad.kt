package com.welrilio.messenger.data

import kotlinx.coroutines.sync.withLock

/** Loads the current history, then a snapshot under the load lock while the request is still selected. */
internal suspend fun ChatRepository.finishSelectionHistory(request: Long) {
    loadCurrentHistory(false)
    // Skip the lock once the selection has moved on, and check again inside because it can change
    // while waiting.
    if (request != selection) return
    loadLock.withLock {
        if (request == selection) loadSnapshot(reactions = false, syncReactions = false)
    }
}
