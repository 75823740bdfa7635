package com.welrilio.messenger.data

import com.welrilio.messenger.network.ProcessSyncCoordinator
import com.welrilio.messenger.network.ShumNumberClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

// This file shows part of the ChatRepository class. It covers archiving and deleting
// conversations, running social commands, and reading and saving the own shum number.
// Members of the class used here and declared in other parts:
//   suspend fun load()
//   private fun stageDraft(id: String, value: String): DraftSnapshot
//   suspend fun syncNow(requireFresh: Boolean): Boolean
class ChatRepository(
    private val database: MessageDatabase,
    private val draftStore: DraftStore,
    private val generalConversationId: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val shumNumberClient: ShumNumberClient?,
    private val onSyncRequested: () -> Unit = {}
) {
    private val _currentConversationId = MutableStateFlow(generalConversationId)
    private val draftSnapshots = linkedMapOf<String, DraftSnapshot>()
    private val _draft = MutableStateFlow("")
    private val _socialOperations = MutableStateFlow<List<SocialOperation>>(emptyList())
    private val draftPersistence = DraftPersistence(
        scope = CoroutineScope(SupervisorJob() + ioDispatcher),
        read = { id -> withContext(ioDispatcher) { draftStore.read(id) } },
        write = { id, text, encryption ->
            withContext(ioDispatcher) { writeConversationDraft(draftStore, id, text, encryption) }
        }
    ) { ProcessSyncCoordinator.draftEncryption() }

    suspend fun setConversationArchived(id: String, archived: Boolean) {
        withContext(ioDispatcher) { database.setConversationArchived(id, archived) }
        load()
    }

    suspend fun deleteConversationLocally(id: String) {
        // Staging an empty draft first means no leftover text for the deleted conversation is
        // written back after it is gone.
        stageDraft(id, "")
        val generalDraft = withContext(ioDispatcher) {
            // Pending draft writes must land before the encryption change.
            draftPersistence.flush()
            ProcessSyncCoordinator.changeEncryption { database.deleteConversation(id) }
            // The general draft is read only after the encryption change, so it comes back
            // readable under the new key.
            readRecoverableSnapshot(draftStore, database, generalConversationId)
        }
        draftSnapshots.remove(id)
        // If the open conversation was deleted, the view falls back to the general one and shows
        // its recovered draft.
        if (_currentConversationId.value == id) {
            _currentConversationId.value = generalConversationId
            draftSnapshots[generalConversationId] = generalDraft
            _draft.value = generalDraft.text
        }
        load()
    }

    private fun hasPendingRightsChange(
        c: SocialConversation,
        operations: List<SocialOperation> = _socialOperations.value
    ): Boolean = operations.any { operation ->
        val command = JSONObject(operation.command)
        // Operations that already failed do not count. A match is by conversation id or by the
        // peer's device id.
        operation.error == null &&
            // Group "add" commands are not counted.
            !(command.optString("kind") == "group" && command.optString("action") == "add") &&
            (command.optString("conversationId") == c.conversationId ||
                (c.peer != null && command.optString("peerDeviceId") == c.peer?.deviceId))
    }

    suspend fun socialCommand(command: JSONObject) {
        withContext(ioDispatcher) { enqueueSocialOperation(database, command) }
        // Reloading first makes the queued operation visible before the sync, which must fetch
        // fresh data.
        load()
        onSyncRequested()
        syncNow(true)
    }

    suspend fun cachedShumNumber(owner: String): OwnShumNumber? = withContext(ioDispatcher) {
        forSocialIdentity(database, owner) {
            // A stored value that fails to parse yields null instead of throwing, so a bad cache
            // entry reads as no cache.
            socialValue(database, "shum-number-own")?.let { value ->
                runCatching { OwnShumNumber.parse(JSONObject(value)) }.getOrNull()
            }
        }
    }

    suspend fun loadShumNumber(owner: String): OwnShumNumber {
        // Throws IllegalArgumentException when no client was supplied.
        val client = requireNotNull(shumNumberClient)
        val value = client.own()
        withContext(ioDispatcher) {
            forSocialIdentity(database, owner) {
                // Stored under the same key and owner that cachedShumNumber reads.
                putSocialValue(database, "shum-number-own", value.toJson().toString())
            }
        }
        return value
    }

    suspend fun findShumNumber(number: String): ShumNumberProfile =
        requireNotNull(shumNumberClient).find(number)

    suspend fun shumNumberBlocks(): List<ShumNumberBlock> =
        requireNotNull(shumNumberClient).blocks()
}
