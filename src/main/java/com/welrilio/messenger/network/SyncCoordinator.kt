/*
 * Interface for running a sync block; runFresh simply calls run.
 */
package com.welrilio.messenger.network

internal interface SyncCoordinator {
    suspend fun run(block: suspend () -> SyncRunResult): SyncRunResult?

    suspend fun runFresh(block: suspend () -> SyncRunResult): SyncRunResult? = run(block)
}
