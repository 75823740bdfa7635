/*
 * Makes one bounded pass over the queue's pending sources, asking disposition about each one.
 * Withdrawn sources are cancelled. Restored entries that already carry a receipt go to
 * acknowledge, pending ones are returned as ready, and no-longer-pending ones are cancelled. The
 * current hook runs at the start, before each source, before each acknowledge and before
 * returning, so a throw from it ends the pass.
 */
package com.welrilio.messenger.nearby.relay

import java.util.concurrent.CancellationException

/**
 * Walks pending source entries once: cancels withdrawn or no longer pending
 * ones, acknowledges those that already carry a receipt and returns the rest
 * as ready.
 */
class SealedSourceRecovery(
    private val queue: SealedSourceQueue,
    private val disposition: (SealedRelaySpool.Source) -> Disposition,
    private val acknowledge: (SealedSourceQueue.Prepared) -> Boolean,
) {
    data class Pass(
        val ready: List<SealedSourceQueue.Prepared>,
        val completed: Int,
        val stopped: Int,
        val retries: Int,
    )

    enum class Disposition { PENDING, NO_LONGER_PENDING, WITHDRAWN }

    fun runOnce(limit: Int = 8, current: () -> Unit): Pass {
        require(limit in 1..8)
        current()
        // A disabled queue yields an all-zero Pass without reading any pending entries.
        if (!queue.status().enabled) return Pass(emptyList(), 0, 0, 0)
        var completed = 0
        var stopped = 0
        var retries = 0
        val ready = mutableListOf<SealedSourceQueue.Prepared>()
        queue.pending(limit).forEach { source ->
            current()
            // defer runs before any decision, so it has already happened even if a later step
            // throws.
            queue.defer(source)
            try {
                // For example, a withdrawn source, a receipted source acknowledged true and a
                // pending source without a receipt give Pass(ready=[third], completed=1,
                // stopped=1, retries=0).
                when (val decision = disposition(source)) {
                    Disposition.WITHDRAWN -> {
                        queue.cancel(source)
                        stopped += 1
                    }
                    else -> {
                        val prepared = queue.restore(source)
                        when {
                            // A null restore is skipped without being counted anywhere.
                            prepared == null -> Unit
                            prepared.entry.receipt != null -> {
                                current()
                                if (acknowledge(prepared)) completed += 1 else retries += 1
                            }
                            decision != Disposition.NO_LONGER_PENDING -> ready.add(prepared)
                            else -> {
                                queue.cancel(source)
                                stopped += 1
                            }
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that it stops the pass instead of counting as a
                // retry.
                throw exception
            } catch (ordinary: Exception) {
                current()
                // Any other failure, including one from acknowledge, only increments retries.
                retries += 1
            }
        }
        current()
        return Pass(ready, completed, stopped, retries)
    }
}
