/*
 * Merges overlapping sync requests into shared flights. A caller that finds an unfinished flight
 * awaits that flight's result. A fresh request that arrives after that flight's block began
 * instead queues a new lazy flight behind it. A Mutex guards the active flight and its started
 * flag. Each flight waits for its predecessor, then runs its block, and both phases are timed.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SingleFlightSyncCoordinator(
    private val scope: CoroutineScope
) : SyncCoordinator {
    /**
     * started becomes true only after the predecessor finishes, so a flight that is still queued
     * can absorb more fresh requests.
     */
    private class Flight {
        lateinit var result: Deferred<SyncRunResult>
        var started = false
    }

    private val guard = Mutex()
    private var active: Flight? = null

    override suspend fun runFresh(block: suspend () -> SyncRunResult): SyncRunResult =
        execute(requiresFreshPass = true, block = block)

    override suspend fun run(block: suspend () -> SyncRunResult): SyncRunResult =
        execute(requiresFreshPass = false, block = block)

    private suspend fun execute(
        requiresFreshPass: Boolean,
        block: suspend () -> SyncRunResult
    ): SyncRunResult {
        // Join the pending flight unless a fresh pass is needed and it has already begun running.
        val flight = guard.withLock {
            // A completed flight counts as absent, so a later call starts a new pass instead of
            // reusing an old result.
            val current = active?.takeIf { !it.result.isCompleted }
            if (current == null || (requiresFreshPass && current.started)) {
                val previous = current
                // For example, while flight A runs its block, a runFresh call creates B chained
                // behind A, and a second runFresh then joins B because B has not started.
                Flight().also { created ->
                    created.result = scope.async(start = CoroutineStart.LAZY) {
                        runFlight(previous, created, block)
                    }
                    active = created
                }
            } else {
                current
            }
        }
        // Starting lazily after the lock is released lets every caller call start(), since it does
        // nothing on a Deferred that has already started.
        flight.result.start()
        try {
            return flight.result.await()
        } finally {
            // Only a completed flight that is still active gets cleared, so a cancelled waiter
            // leaves a running flight joinable and never drops a newer one.
            if (flight.result.isCompleted) {
                guard.withLock {
                    if (active === flight) {
                        active = null
                    }
                }
            }
        }
    }

    private suspend fun runFlight(
        previous: Flight?,
        flight: Flight,
        block: suspend () -> SyncRunResult
    ): SyncRunResult {
        val timingToken = DeliveryTiming.begin()
        val startedNs = if (DeliveryTiming.capturesLocally("sync_queue_wait")) System.nanoTime() else null
        try {
            // join instead of await, so a predecessor that failed or was cancelled does not fail
            // this flight.
            previous?.result?.join()
        } finally {
            DeliveryTiming.end("sync_queue_wait", timingToken)
            startedNs?.let { DeliveryTiming.history("sync_queue_wait", (System.nanoTime() - it) / 1_000_000) }
        }
        guard.withLock {
            flight.started = true
        }
        val syncToken = DeliveryTiming.begin()
        val syncStartedNs = if (DeliveryTiming.capturesLocally("sync_pass")) System.nanoTime() else null
        try {
            return block()
        } finally {
            DeliveryTiming.end("sync_pass", syncToken)
            syncStartedNs?.let { DeliveryTiming.history("sync_pass", (System.nanoTime() - it) / 1_000_000) }
        }
    }
}
