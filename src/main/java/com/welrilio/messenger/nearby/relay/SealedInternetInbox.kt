/*
 * Receives sealed items from the internet mailbox into the local inbox: it gets a receipt through
 * Native, saves it, sends it back, then marks the entry stored. accept and runOnce both run
 * through operation, which allows one pass at a time. operation also hands down a check that
 * throws after cancelWork or when inbox.checkAccount fails.
 */
package com.welrilio.messenger.nearby.relay

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class SealedInternetInbox(
    private val inbox: SealedInbox,
    private val mailbox: SealedMailbox,
    private val native: Native,
    private val cancelNetwork: () -> Unit = {}
) {
    private val running = AtomicBoolean(false)
    private val generation = AtomicLong()

    fun cancelWork() {
        generation.incrementAndGet()
        cancelNetwork()
    }

    fun interface Native {
        fun receive(item: SealedMailbox.Item, now: Long): SealedRelayReceipt
    }

    data class Pass(
        val results: List<Result>,
        val next: String?,
        val polled: Boolean
    )

    enum class Result { STORED, STALE, RETRY }

    // Runs one exclusive pass; the check handed to block throws once cancelWork() has been called.
    private fun <T> operation(block: (() -> Unit) -> T): T {
        val expected = generation.get()
        // accept and runOnce share this flag, so calling either while a pass runs throws
        // IllegalStateException; finally frees the flag even when block throws.
        check(running.compareAndSet(false, true)) { "Inbox pass already running" }
        try {
            val current: () -> Unit = {
                if (generation.get() != expected)
                    throw java.util.concurrent.CancellationException("Inbox pass cancelled")
                inbox.checkAccount()
            }
            current()
            return block(current)
        } finally {
            running.set(false)
        }
    }

    private fun deliver(
        selected: SealedInbox.Entry,
        current: () -> Unit
    ): Result {
        current()
        inbox.attempted(selected)
        var stored = inbox.current(selected) ?: return Result.STALE
        // A saved receipt is reused, so a retried entry sends the same receipt rather than
        // creating a new one.
        if (stored.receipt == null) {
            current()
            val created = native.receive(stored.item, inbox.now(stored))
            current()
            stored = inbox.saveReceipt(stored, created) ?: return Result.STALE
        }
        val receipt = requireNotNull(stored.receipt)
        // The callback aborts the send if the saved receipt for this entry was replaced or removed
        // in the meantime.
        mailbox.receipt(stored.item, receipt) {
            current()
            if (inbox.current(stored)?.receipt != receipt)
                throw java.util.concurrent.CancellationException("Inbox receipt changed")
        }
        current()
        return if (inbox.stored(stored)) Result.STORED else Result.STALE
    }

    fun accept(item: SealedMailbox.Item): Result = operation { current ->
        val entry = inbox.prepare(item) ?: return@operation Result.STALE
        deliver(entry, current)
    }

    fun runOnce(after: String = "", limit: Int = 8): Pass = operation { current ->
        require(limit in 1..8)
        val results = mutableListOf<Result>()
        val attempted = linkedSetOf<String>()
        fun attempt(operation: () -> Result) {
            try {
                results.add(operation())
            } catch (cancelled: java.util.concurrent.CancellationException) {
                throw cancelled
            } catch (failure: SealedMailbox.Failure) {
                // Authentication failures end the pass. Other mailbox or delivery errors count as
                // RETRY, but only after current() confirms the pass was not cancelled.
                if (failure.authenticationRequired) throw failure
                current()
                results.add(Result.RETRY)
            } catch (error: Exception) {
                current()
                results.add(Result.RETRY)
            }
        }
        // Permits of locally pending entries are remembered, so the same items returned by the
        // mailbox below are skipped, not delivered twice.
        inbox.pending(limit).forEach { entry ->
            attempted.add(entry.item.permit)
            attempt { deliver(entry, current) }
        }
        // The pass is full on pending work alone, so the mailbox is not polled and the cursor
        // stays at after, with an empty after given back as null.
        if (results.size == limit) return@operation Pass(results, after.ifEmpty { null }, false)
        val received = mailbox.inbox(after, current)
        received.items.forEachIndexed { index, item ->
            if (item.permit !in attempted) attempt {
                current()
                val entry = inbox.prepare(item) ?: return@attempt Result.STALE
                deliver(entry, current)
            }
            // Stop early while items remain: with limit 8, 5 pending results and 6 new items, the
            // third item fills the pass and its permit becomes next.
            if (results.size == limit && index < received.items.lastIndex)
                return@operation Pass(results, item.permit, true)
        }
        Pass(results, received.next, true)
    }
}
