package com.welrilio.messenger.data

import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.GroupEncryption
import com.welrilio.messenger.network.ProcessSyncCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class ChatRepository(
    internal val database: MessageDatabase,
    internal val ioDispatcher: CoroutineDispatcher,
    internal val directEncryption: DirectEncryption?,
    internal val groupEncryption: GroupEncryption?,
    internal val onSyncRequested: () -> Unit
) {
    internal val _socialConversations = MutableStateFlow<List<SocialConversation>>(emptyList())

    suspend fun configureEncryption(id: String, displayedCode: String, restartToken: String, retry: Boolean) {
        // Group conversations use group encryption; all others use direct encryption.
        if (_socialConversations.value.any { it.conversationId == id && it.isGroup }) {
            // With no group encryption available, this returns without reloading or requesting a
            // sync.
            val encryption = groupEncryption ?: return
            try {
                withContext(ioDispatcher) {
                    encryption.configure(id, restartToken, retry)
                }
            } catch (error: Exception) {
                withContext(ioDispatcher) {
                    encryption.reportFailure(id, error)
                }
            }
            // Reloads even after a reported failure, so state matches what is stored.
            load()
            onSyncRequested()
            return
        }

        // With no direct encryption available, this returns without reloading or syncing.
        val encryption = directEncryption ?: return
        try {
            ProcessSyncCoordinator.changeEncryption {
                withContext(ioDispatcher) {
                    encryption.configure(id, displayedCode, restartToken, retry)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            withContext(ioDispatcher) {
                encryption.reportFailure(id, error)
            }
        }
        load()
        onSyncRequested()
        // Only the direct path also syncs immediately after requesting a sync.
        syncNow()
    }

    suspend fun saveOwnMood(owner: String, mood: ProfileMood) {
        withContext(Dispatchers.IO) {
            com.welrilio.messenger.data.saveOwnMood(database, owner, mood)
        }
        load()
    }

    suspend fun dismissOperation(id: String) {
        withContext(ioDispatcher) {
            dismissSocialOperation(database, id)
        }
        load()
    }

}
