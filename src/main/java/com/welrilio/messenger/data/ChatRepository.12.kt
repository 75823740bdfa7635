package com.welrilio.messenger.data

import android.content.Context
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.RemoteDirectConversation
import com.welrilio.messenger.network.TransportException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This excerpt is one part of the ChatRepository class. It covers enqueueing edits and deletions,
// the selection and deletion helpers, forgetting a deleted message on screen, and refreshing
// participants or opening a direct conversation. Members declared in other parts that this code uses:
//   fun publishHistory()
//   suspend fun selectConversation(conversationId: String)
//   suspend fun syncNow(...): Boolean, called here with its default argument
//   private fun storeParticipants(participants: List<Participant>)
class ChatRepository internal constructor(
    private val context: Context? = null,
    private val database: MessageDatabase,
    private val hasNetworkRoute: () -> Boolean,
    private val nowProvider: () -> Long,
    private val retryJitterFraction: () -> Double,
    private val attachmentPreparer: ((Message) -> PreparedAttachment?)?,
    private val participantsLoader: (suspend () -> List<Participant>)?,
    private val directConversationOpener: (suspend (String) -> RemoteDirectConversation)?,
    private val ioDispatcher: CoroutineDispatcher,
    private val onSyncRequested: () -> Unit
) {
    private val messages: StateFlow<List<Message>> = messageStore.activeMessages()
    private val historyReads = AtomicLong()
    private val presentationLock = Any()
    private val preparing = LinkedHashMap<String, Message>()
    private var displayedHistory: List<Message> = emptyList()
    private val _connectionState = MutableStateFlow(ConnectionState.OFFLINE)
    private val _authenticationRequired = MutableStateFlow(false)
    private val _accessRevoked = MutableStateFlow(false)
    private val _socialEnabled = MutableStateFlow(false)
    private val _socialConversations = MutableStateFlow<List<SocialConversation>>(emptyList())

    /**
     * NonCancellable lets the store write and sync request finish even when the caller's scope is
     * cancelled midway.
     */
    suspend fun enqueueEdit(original: Message, text: String): Boolean = withContext(NonCancellable) {
        // Only messages this device sent, and only once their status counts as sent, can be
        // edited, and only in social mode.
        if (!_socialEnabled.value || original.senderDeviceId != localIdentity.deviceId || !original.status.isSent) return@withContext false
        val clean = text.trim()
        // The limit is in UTF-8 bytes, not characters, so multi-byte text hits it sooner;
        // whitespace-only text is rejected after trimming.
        if (clean.isEmpty() || clean.encodeToByteArray().size > Message.MAX_TEXT_BYTES) return@withContext false
        val id = UUID.randomUUID().toString()
        val now = nowProvider()
        // The edit points at the original's local attachment by the key "local-<original
        // clientId>" instead of copying the file.
        val localAttachmentId = original.attachment?.let { "local-${original.clientId}" }
        // replyTo and operationMessageId both carry the original's server messageId, while the
        // edit gets its own fresh id.
        val edit = Message(
            clientId = id,
            messageId = id,
            conversationId = original.conversationId,
            replyTo = original.messageId,
            senderDeviceId = localIdentity.deviceId,
            senderDisplayName = localIdentity.displayName,
            text = clean,
            attachment = localAttachmentId?.let { Attachment(it, "", original.attachment!!.mimeType, 0) },
            sentAtEpochMillis = now,
            receivedAtEpochMillis = now,
            isOutgoing = true,
            status = MessageStatus.QUEUED_LOCAL,
            operationKind = MessageOperationKind.Edit,
            operationMessageId = original.messageId
        )
        try {
            messageStore.enqueueEdit(edit, original.clientId, localAttachmentId)
            changeSocialPeerLast(edit)
            onSyncRequested()
            true
        } catch (_: Exception) {
            publishHistory()
            false
        }
    }

    suspend fun deleteForEveryone(original: Message): Boolean = deleteForEveryone(listOf(original))

    internal suspend fun deleteForEveryone(originals: List<Message>): Boolean = withContext(NonCancellable) {
        if (!_socialEnabled.value) return@withContext false
        // Messages from other devices, incoming ones, or unsent ones are dropped silently, and
        // duplicates by clientId are sent once.
        val selected = originals
            .filter { it.isOutgoing && it.senderDeviceId == localIdentity.deviceId && it.status.isSent }
            .distinctBy { it.clientId }
        if (selected.isEmpty()) return@withContext false
        // One timestamp is shared by every delete operation in the batch.
        val now = nowProvider()
        val operations = selected.map { original ->
            val id = UUID.randomUUID().toString()
            Message(
                clientId = id,
                messageId = id,
                conversationId = original.conversationId,
                replyTo = original.messageId,
                senderDeviceId = localIdentity.deviceId,
                senderDisplayName = localIdentity.displayName,
                text = "",
                attachment = null,
                sentAtEpochMillis = now,
                receivedAtEpochMillis = now,
                isOutgoing = true,
                status = MessageStatus.QUEUED_LOCAL,
                operationKind = MessageOperationKind.DeleteForEveryone,
                operationMessageId = original.messageId
            )
        }
        try {
            // All operations go to the store in one call before any peer preview is blanked.
            messageStore.enqueueDeleteForEveryones(operations)
            // The conversation preview shows a blanked copy with the deleted status.
            selected.forEach { original -> changeSocialPeerLast(original.copy(text = "", attachment = null, status = MessageStatus.DELETED_EVERYWHERE)) }
            onSyncRequested()
            true
        } catch (_: Exception) {
            publishHistory()
            false
        }
    }

    internal suspend fun currentSelection(messages: List<Message>): List<Message> = withContext(ioDispatcher) {
        val ids = messages.map { it.clientId }.distinct()
        val state = messageStore.selectionState(localIdentity.deviceId, ids)
        // Input order and duplicates are kept; only messages with an entry in the selection state
        // survive.
        messages.filter { state.containsKey(it.clientId) }
    }

    internal suspend fun deleteLocally(selected: List<Message>): Set<String> = withContext(NonCancellable) {
        val requestedIds = selected.map { it.clientId }.distinct()
        val state = messageStore.selectionState(localIdentity.deviceId, requestedIds)
        val removed = mutableSetOf<String>()
        // Without a context no AttachmentStore exists, so attachment files are left in place.
        val attachments = context?.let {
            AttachmentStore(it, database) { localIdentity.userId }
        }
        for (original in selected) {
            val id = original.clientId
            // A missing entry or any safe value other than true skips the message.
            if (state[id]?.safe != true) continue
            removed += id
            synchronized(presentationLock) {
                // The message leaves the screen before the store delete, so it is not shown while
                // the delete runs.
                forgetDeletedPresentation(id)
            }
            try {
                messageStore.deleteLocally(listOf(id))
                if (removed.isNotEmpty()) changeSocialPeers()
            } catch (_: Exception) {
                publishHistory()
            }
            if (removed.isNotEmpty()) {
                attachments?.deleteAttachment(original.attachment)
                publishHistory()
            }
        }
        removed
    }

    private fun forgetDeletedPresentation(id: String) {
        // The counter, the shown list and the preparing map change together under
        // presentationLock.
        synchronized(presentationLock) {
            historyReads.incrementAndGet()
            displayedHistory = displayedHistory.filterNot { it.clientId == id }
            preparing.remove(id)
            publishHistory()
        }
    }

    suspend fun refreshParticipants(): Boolean {
        // In social mode participants arrive through a full sync instead of the loader.
        if (_socialEnabled.value) return syncNow()
        val loader = participantsLoader ?: return false
        // With no route the loader is never called and false is returned.
        if (!hasNetworkRoute()) return false
        return try {
            storeParticipants(loader())
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun openDirectConversation(peerDeviceId: String): Boolean {
        // Social mode only reuses conversations already known; it never opens one on the server.
        if (_socialEnabled.value) {
            val conversation = _socialConversations.value.firstOrNull { it.peer?.deviceId == peerDeviceId } ?: return false
            selectConversation(conversation.conversationId)
            return true
        }
        // A stored conversation is reused before any network call.
        val existing = withContext(ioDispatcher) {
            database.readDirectConversations().firstOrNull { it.peerDeviceId == peerDeviceId }
        }
        if (existing != null) {
            selectConversation(existing.conversationId)
            return true
        }
        val opener = directConversationOpener ?: return false
        // Offline marks the state and asks for a sync, but nothing is retried here.
        if (!hasNetworkRoute()) {
            _connectionState.value = ConnectionState.OFFLINE
            onSyncRequested()
            return false
        }
        return try {
            val conversation = opener(peerDeviceId)
            // The conversation is stored before it is selected, so selection finds it in the
            // database.
            withContext(ioDispatcher) {
                database.upsertDirectConversations(listOf(conversation))
            }
            selectConversation(conversation.conversationId)
            true
        } catch (auth: TransportException) {
            // A revoked device needs no new sign-in, only the revoked state.
            val revoked = auth.errorCode == "device_revoked"
            _authenticationRequired.value = auth.authenticationRequired && !revoked
            _accessRevoked.value = revoked
            // Both failure kinds report the server unreachable and request a sync.
            _connectionState.value = ConnectionState.SERVER_UNREACHABLE
            onSyncRequested()
            false
        } catch (_: Exception) {
            _connectionState.value = ConnectionState.SERVER_UNREACHABLE
            onSyncRequested()
            false
        }
    }

}
