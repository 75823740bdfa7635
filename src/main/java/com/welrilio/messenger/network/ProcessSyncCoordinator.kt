/*
 * Process-wide sync coordinator: run and runFresh pass through a single-flight coordinator on an
 * IO supervisor scope. Each sync block and changeEncryption take the same changes mutex, so they
 * never run at the same time.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ProcessSyncCoordinator : SyncCoordinator {
    private val sync = SingleFlightSyncCoordinator(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    internal val changes = Mutex()

    /**
     * The lock is taken inside the block given to sync, and Mutex is not reentrant, so calling
     * changeEncryption from within a sync block would suspend forever.
     */
    override suspend fun run(block: suspend () -> SyncRunResult): SyncRunResult =
        sync.run { changes.withLock { block() } }

    override suspend fun runFresh(block: suspend () -> SyncRunResult): SyncRunResult =
        sync.runFresh { changes.withLock { block() } }

    suspend fun changeEncryption(block: suspend () -> Unit) {
        changes.withLock { block() }
    }
}
