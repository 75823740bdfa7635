package com.welrilio.messenger.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class ChatRepository(
    private val database: MessageDatabase,
    private val onSyncRequested: () -> Unit,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    private val socialSnapshot: StateFlow<SocialSnapshot> = MutableStateFlow(SocialSnapshot(emptyList(), emptyList(), 0, 0))

    suspend fun enqueueShumNumberCommand(owner: String, command: JSONObject) {
        // Only the three number command kinds pass; any other kind throws before the database is
        // touched.
        require(command.optString("kind") in setOf("number-contact", "number-privacy", "number-block"))
        withContext(ioDispatcher) {
            // The support check and the enqueue share one owner block, so a failed check queues
            // nothing.
            database.forSocialIdentity(owner) {
                // The cached snapshot must exist and report number support before queuing
                check(database.socialSnapshot()?.shumNumberSupported == true)
                database.enqueueSocialOperation(command)
            }
        }
        load()
        // Sync is requested only after the command is queued.
        onSyncRequested()
    }

    suspend fun saveContactNote(owner: String, peer: String, note: String) {
        withContext(Dispatchers.IO) { database.saveContactNote(owner, peer, note) }
        load()
    }
}
