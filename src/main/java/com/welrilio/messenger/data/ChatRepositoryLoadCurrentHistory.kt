package com.welrilio.messenger.data

import com.welrilio.messenger.network.DeliveryTiming
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext

internal suspend fun ChatRepository.loadCurrentHistory(
    request: Long,
    id: String,
    limit: Int,
    read: Long,
    selectionToken: Long,
) {
    val context: CoroutineContext = currentCoroutineContext()

    fun stillCurrent(): Boolean =
        isHistorySelected(selectionToken, limit, read) &&
            read == historyReads.get()

    // Handed to the database reads so they stop once this load is cancelled or no longer current.
    fun keepReading(): Boolean {
        // Cancellation throws here, aborting the database read.
        context.ensureActive()
        return stillCurrent()
    }

    if (!isHistorySelected(selectionToken, limit, read)) return
    val lockWaitStart = DeliveryTiming.begin()
    val lockWaitLocalStart = if (DeliveryTiming.capturesLocally("ui_history_wait")) {
        System.nanoTime()
    } else {
        null
    }
    // Wait time is recorded even if acquiring the lock throws.
    try {
        historyReadLock.lock()
    } finally {
        DeliveryTiming.end("ui_history_wait", lockWaitStart)
        if (lockWaitLocalStart != null) {
            DeliveryTiming.history(
                "ui_history_wait",
                (System.nanoTime() - lockWaitLocalStart) / 1_000_000,
            )
        }
    }
    try {
    // Checked again after the lock is held, since the selection may have changed while waiting; a
    // request no newer than the last completed load is skipped.
    if (!isHistorySelected(selectionToken, limit, read) || request <= completedHistoryRequest) {
        return
    }
    // Read before any database work, so a completed load marks every request up to this value as
    // done, not ones issued during the load.
    val currentHistoryRequest = historyRequests.get()
    val social = database.socialSnapshot()
    val selectedConversation = social?.conversations?.firstOrNull { it.conversationId == id }
    val socialDirectoryReady = !database.socialEnabled() || selectedConversation != null
    // The quick first page is shown only when nothing is displayed yet, so a reload never replaces
    // a full window with a shorter one.
    if (
        socialDirectoryReady &&
        stillCurrent() &&
        _messages.value.isEmpty()
    ) {
        val firstStart = DeliveryTiming.begin()
        val firstLocalStart = if (DeliveryTiming.capturesLocally("ui_history_first")) {
            System.nanoTime()
        } else {
            null
        }
        val first = try {
            database.readVisibleTimeline(id, minOf(12, limit)) { keepReading() }
        } finally {
            DeliveryTiming.end("ui_history_first", firstStart)
            if (firstLocalStart != null) {
                DeliveryTiming.history(
                    "ui_history_first",
                    (System.nanoTime() - firstLocalStart) / 1_000_000,
                )
            }
        }
        if (first.isNotEmpty() && stillCurrent()) {
            showHistory(
                id,
                if (selectedConversation?.isGroup == true) {
                    database.groupTimeline(id, first, first.size == minOf(12, limit))
                } else {
                    first
                },
                read,
            )
            // A full first page implies more may exist: limit 30 reads 12, and 12 rows set this
            // true.
            _hasEarlierMessages.value = first.size == minOf(12, limit)
            _loadingHistory.value = false
        }
    }
    if (!stillCurrent()) return

    val visibleWindow = if (socialDirectoryReady) {
        val windowStart = DeliveryTiming.begin()
        val windowLocalStart = if (DeliveryTiming.capturesLocally("ui_history_window")) {
            System.nanoTime()
        } else {
            null
        }
        try {
            // One row beyond the limit is read only to learn whether earlier messages exist: with
            // limit 50, 51 rows mean 50 are shown and hasEarlierMessages is true.
            database.readVisibleTimeline(id, limit + 1) { keepReading() }
        } finally {
            DeliveryTiming.end("ui_history_window", windowStart)
            if (windowLocalStart != null) {
                DeliveryTiming.history(
                    "ui_history_window",
                    (System.nanoTime() - windowLocalStart) / 1_000_000,
                )
            }
        }
    } else {
        emptyList()
    }
    if (!stillCurrent()) return
    val messages = visibleWindow.takeLast(limit)
    val persistedMessages = if (selectedConversation?.isGroup == true) {
        database.groupTimeline(id, messages, visibleWindow.size > limit)
    } else {
        messages
    }
    val pendingDeletions = database.readDeletionOutbox(id)
    if (stillCurrent()) {
        _deletionOutbox.value = pendingDeletions
        showHistory(id, persistedMessages, read)
        _hasEarlierMessages.value = visibleWindow.size > limit
        _loadingHistory.value = false
    }

    if (!stillCurrent()) return
    // Quotes already in the window need no extra read; only replies to messages outside it are
    // fetched.
    val replyIds = messages
        .mapNotNull { it.replyToClientMessageId }
        .toSet()
        .minus(messages.map { it.clientId }.toSet())
    val timelineDependencyStart = DeliveryTiming.begin()
    val timelineDependencyLocalStart = if (DeliveryTiming.capturesLocally("ui_history_quotes")) {
        System.nanoTime()
    } else {
        null
    }
    val quotedMessages = try {
        database.readVisibleReplySources(id, replyIds) { keepReading() }
            .filterNot { it.deletedForEveryone }
            .associateBy { it.clientId }
    } finally {
        DeliveryTiming.end("ui_history_quotes", timelineDependencyStart)
        if (timelineDependencyLocalStart != null) {
            DeliveryTiming.history(
                "ui_history_quotes",
                (System.nanoTime() - timelineDependencyLocalStart) / 1_000_000,
            )
        }
    }
    if (!stillCurrent()) return
    _replySources.value = quotedMessages
    completedHistoryRequest = currentHistoryRequest
    } catch (superseded: HistoryReadSuperseded) {
        Unit
    } finally {
        historyReadLock.unlock()
    }
}

private fun ChatRepository.isHistorySelected(selectionToken: Long, limit: Int, read: Long): Boolean =
    !historyPaused &&
        selectionToken == selection &&
        limit == historyLimit &&
        read == historyReads.get()
