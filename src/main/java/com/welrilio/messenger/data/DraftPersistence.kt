/*
 * Collects the newest draft per id and writes it from a background coroutine. Each submit stores
 * text or a snapshot in pending and wakes a loop that waits 300 ms, then flushes; flush() runs the
 * same pass on demand. A mutex lets only one pass write at a time. An entry leaves pending only
 * after a successful write that no newer submit replaced.
 */
package com.welrilio.messenger.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DraftPersistence(
    scope: CoroutineScope,
    private val write: (String, String) -> Unit,
    private val result: (String, Exception?) -> Unit,
    private val writeSnapshot: ((String, DraftSnapshot) -> Unit)? = null
) {
    private data class Pending(
        val text: String,
        val snapshot: DraftSnapshot? = null
    )

    private val pending = LinkedHashMap<String, Pending>()
    /**
     * Conflated, so any number of submits during the delay collapse into one wake-up and one
     * flush.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val writer = Mutex()

    init {
        scope.launch {
            for (ignored in wake) {
                delay(300)
                flush(repeatUpdatedDrafts = false)
            }
        }
    }

    fun submit(id: String, text: String) {
        synchronized(pending) { pending[id] = Pending(text) }
        wake.trySend(Unit)
    }

    fun submit(id: String, snapshot: DraftSnapshot) {
        synchronized(pending) { pending[id] = Pending(snapshot.text, snapshot) }
        wake.trySend(Unit)
    }

    fun latestSnapshot(id: String): DraftSnapshot? = synchronized(pending) { pending[id]?.snapshot }

    fun latest(id: String): String? = synchronized(pending) { pending[id]?.text }

    suspend fun flush() = flush(repeatUpdatedDrafts = true)

    private suspend fun flush(repeatUpdatedDrafts: Boolean) {
        writer.withLock {
            val attempted = mutableSetOf<String>()
            while (true) {
                val (id, draft) = synchronized(pending) {
                    // Takes the oldest id not yet tried in this pass; pending is read under its
                    // lock, but the write itself runs outside it.
                    pending.entries.firstOrNull { it.key !in attempted }?.toPair()
                } ?: break
                val failure: Exception? = try {
                    val snapshotWriter = writeSnapshot
                    if (draft.snapshot != null && snapshotWriter != null) snapshotWriter(id, draft.snapshot)
                    else write(id, draft.text)
                    null
                } catch (e: Exception) {
                    e
                }
                // Background passes try each id once; a forced flush rewrites an id whose draft
                // was replaced during a successful write, until it fails or pending no longer
                // holds it.
                if (!repeatUpdatedDrafts || failure != null) attempted += id
                // Only report if no newer draft replaced this one during the write.
                synchronized(pending) {
                    if (pending[id] === draft) {
                        if (failure == null) pending.remove(id)
                        result(id, failure)
                    }
                }
            }
        }
    }
}
