package com.welrilio.messenger.data

import kotlinx.coroutines.withContext

internal suspend fun ChatRepository.deleteLocallyAndReload(selected: List<Message>): LinkedHashSet<String> {
    require(selected.size in 1..100)
    require(selected.map { it.conversationId }.distinct().size == 1)
    // Messages still being prepared and system events are skipped, so the result can be smaller
    // than selected.
    val ids = selected
        .filterNot { message -> message.locallyPreparing || message.systemEvent }
        .mapTo(linkedSetOf()) { it.clientId }
    val completed = linkedSetOf<String>()
    // Ids are marked as deleting and published before any I/O starts.
    synchronized(presentationLock) {
        deleting.addAll(ids)
        publishHistory()
    }
    try {
        withContext(ioDispatcher) {
            deleteLocallyInSync(ids, selected, completed)
        }
    } catch (error: Throwable) {
        synchronized(presentationLock) {
            deleting.removeAll(ids)
            publishHistory()
        }
        throw error
    }
    try {
        completed.forEach(::forgetDeletedPresentation)
        // Sync and reload run only when at least one delete succeeded.
        if (completed.isNotEmpty()) {
            onSyncRequested()
            reloadHistory()
        }
    } catch (error: Throwable) {
        synchronized(presentationLock) {
            deleting.removeAll(ids)
            publishHistory()
        }
        throw error
    }
    synchronized(presentationLock) {
        deleting.removeAll(ids)
        publishHistory()
    }
    return completed
}
