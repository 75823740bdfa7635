/*
 * Persists each owner's music playback session through ShumotekaStorage by sending every save,
 * clear and read into one unbounded channel that a single IO coroutine drains. Operations
 * therefore run one at a time in the order they were queued. Save and clear return without
 * waiting, while read suspends until its queued lambda has run.
 */
package com.welrilio.messenger.media

import android.content.Context
import com.welrilio.messenger.network.NetworkConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

object MusicPlaybackSessions {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val operations = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        // Storage operations run one at a time in queue order; failures are ignored.
        scope.launch {
            for (operation in operations) runCatching(operation)
        }
    }

    /**
     * Each operation builds a fresh storage instance from the application context.
     */
    private fun storage(context: Context, owner: String): ShumotekaStorage {
        val application = context.applicationContext
        return ShumotekaStorage(application, owner, NetworkConfig.fromBuild().encryptionServerId)
    }

    fun save(context: Context, owner: String, session: MusicPlaybackSession) {
        // Only the application context is captured, so a queued lambda never holds an Activity.
        val application = context.applicationContext
        operations.trySend {
            storage(application, owner).writePlaybackSession(session)
        }
    }

    fun clear(context: Context, owner: String) {
        val application = context.applicationContext
        operations.trySend {
            storage(application, owner).clearPlaybackSession()
        }
    }

    suspend fun read(context: Context, owner: String): MusicPlaybackSession? {
        val application = context.applicationContext
        return CompletableDeferred<MusicPlaybackSession?>().also { response ->
            operations.send {
                // Storage failures become null, so the waiting caller still resumes, and the read
                // sees any saves or clears queued before it.
                response.complete(runCatching { storage(application, owner).readPlaybackSession() }.getOrNull())
            }
        }.await()
    }
}
