package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.TransferDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/** Recalls up to 100 messages of one conversation by queuing deletion revisions for them. */
suspend fun ChatRepository.deleteForEveryone(originals: List<Message>): Boolean {
    // Rejects empty input, more than 100 messages, or duplicate clientIds before touching any
    // state.
    if (originals.isEmpty() || originals.size > 100 || originals.map(Message::clientId).distinct().size != originals.size) return false
    if (originals.map(Message::conversationId).distinct().size != 1 || !_deletesAvailable.value || !originals.all(::canRecall)) return false
    val conversation = originals.first().conversationId
    val context = _socialConversations.value.firstOrNull { it.conversationId == conversation } ?: return false
    if (!context.canSend || hasPendingRightsChange(context)) return false
    val ids = originals.map(Message::clientId).toCollection(LinkedHashSet())
    // Claiming ids under presentationLock makes an overlapping concurrent recall return false;
    // finally always releases them.
    val acquired = synchronized(presentationLock) {
        if (ids.any(deleting::contains)) false
        else { deleting.addAll(ids); publishHistory(); true }
    }
    if (!acquired) return false
    return try {
        val queued = try { withContext(ioDispatcher) { deleteForEveryoneInserted(conversation, ids) } }
        catch (failure: CancellationException) { throw failure }
        catch (error: Exception) {
            _draftSaveError.value = uiText(
                R.string.copy_40fd4ac57131,
                "Не удалось поставить удаление в очередь. Попробуй ещё раз.",
            ); false
        }
        // Sync is requested only after the deletions are committed.
        if (queued) {
            TransferDiagnostics.signal("delete_queued")
            afterDurableMessageQueued(onSyncRequested) {
                deleteForEveryoneSyncBlock(ids)
            }
        }
        queued
    } finally { synchronized(presentationLock) { deleting.removeAll(ids); publishHistory() } }
}
