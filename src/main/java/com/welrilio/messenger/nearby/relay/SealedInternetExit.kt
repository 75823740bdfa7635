/*
 * Pushes queued relay cancellations and uploads to the internet mailbox, and turns each mailbox
 * outcome into a Result once the helper accepts it. Each operation captures a generation number.
 * cancelWork raises it, so the captured check throws CancellationException at the next step,
 * including inside mailbox callbacks, which also ask the helper whether the ticket or claim is
 * still current. A running flag keeps runOnce passes from overlapping.
 */
package com.welrilio.messenger.nearby.relay

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class SealedInternetExit(
    private val helper: SealedHelperQueue,
    private val mailbox: SealedMailbox,
    private val cancelNetwork: () -> Unit = {}
) {
    private val running = AtomicBoolean(false)
    // Raised by cancelWork; operations compare it with the value they captured at their start.
    private val generation = AtomicLong()

    fun cancelWork() {
        generation.incrementAndGet()
        cancelNetwork()
    }

    // Returns a check that throws once cancelWork() has moved on to a new generation.
    private fun currentOperation(): () -> Unit {
        val expected = generation.get()
        return {
            if (generation.get() != expected) {
                throw java.util.concurrent.CancellationException("Sealed internet pass cancelled")
            }
        }
    }

    // Captures the check now, so a cancelWork call made after this point aborts the upload.
    fun transfer(selected: SealedRelaySpool.Entry): Result =
        transfer(selected, currentOperation())

    private fun transfer(
        selected: SealedRelaySpool.Entry,
        current: () -> Unit
    ): Result {
        current()
        // With no internet identity the entry is deferred and reported STALE, and no upload
        // happens.
        val ticket = helper.internetIdentity(selected)
            ?: return helper.deferInternet(selected).let { Result.STALE }
        val outgoing = helper.offerInternet(ticket, selected) ?: return Result.STALE
        val result = mailbox.transfer(outgoing.upload) {
            current()
            if (!helper.internetCurrent(ticket, outgoing))
                throw java.util.concurrent.CancellationException("Sealed transfer changed")
        }
        current()
        return when (result) {
            // Each mailbox outcome counts only if the helper records it against the same ticket
            // and upload; otherwise the entry is STALE.
            SealedMailbox.UploadResult.Stored ->
                if (helper.internetResult(ticket, outgoing) != null) Result.STORED else Result.STALE
            is SealedMailbox.UploadResult.Receipt ->
                if (helper.internetResult(ticket, outgoing, result.proof) != null)
                    Result.RETURN_QUEUED
                else
                    Result.STALE
            SealedMailbox.UploadResult.Cancelled ->
                if (helper.internetCancelled(ticket, outgoing)) Result.CANCELLED else Result.STALE
        }
    }

    fun cancel(selected: SealedRelaySpool.InternetCancellation): Boolean =
        cancel(selected, currentOperation())

    private fun cancel(
        selected: SealedRelaySpool.InternetCancellation,
        current: () -> Unit
    ): Boolean {
        current()
        // A claim that cannot be taken yields false, which runOnce reports as STALE.
        val claimed = helper.claimInternetCancellation(selected) ?: return false
        mailbox.cancel(claimed.proof()) {
            current()
            if (!helper.internetCancellationCurrent(claimed))
                throw java.util.concurrent.CancellationException("Sealed cancellation changed")
        }
        current()
        return helper.internetCancellationStored(claimed)
    }

    fun runOnce(limit: Int = 8): List<Result> {
        val current = currentOperation()
        require(limit in 1..8)
        check(running.compareAndSet(false, true)) { "Internet pass already active" }
        val results = mutableListOf<Result>()
        try {
            current()
            helper.pendingInternetCancellations(limit).forEach { entry ->
                results.add(if (cancel(entry, current)) Result.CANCELLED else Result.STALE)
            }
            // Cancellations use the slots first and uploads get what is left: with limit 8 and 3
            // cancellations, at most 5 entries are uploaded.
            if (results.size < limit) {
                current()
                helper.pendingInternetWork(limit - results.size).forEach { entry ->
                    results.add(transfer(entry, current))
                }
            }
            return results
        } finally {
            running.set(false)
        }
    }

    enum class Result { STORED, RETURN_QUEUED, CANCELLED, STALE }
}
