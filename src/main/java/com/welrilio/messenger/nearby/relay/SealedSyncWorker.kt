/*
 * Runs one sync pass at a time against an injected Port, in a fixed order: source recovery first,
 * then, when online, clock repair, revocation and one inbox page, and finally help and refill when
 * the inbox yielded something. Scheduling state (last and next run times, failure count, inbox
 * cursor and page count) sits behind one lock and can be saved as a Checkpoint and passed back in
 * through the constructor. Stopping bumps a generation counter that every phase checks through the
 * current callback, so in-flight work aborts with a cancellation. Each pass reports its outcome
 * and the delay before the next attempt.
 */
package com.welrilio.messenger.nearby.relay

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class SealedSyncWorker(
    private val port: Port,
    private val elapsed: () -> Long,
    restored: Checkpoint? = null
) {
    enum class Signal { CHANGED, IDLE }
    enum class State { COMPLETE, RETRY, WAIT, BUSY, STOPPED }

    interface Port {
        fun repairClock(current: () -> Unit)
        fun revoke(limit: Int, current: () -> Unit): Int
        fun help(limit: Int): List<SealedInternetExit.Result>
        fun receive(after: String?, limit: Int): SealedInternetInbox.Pass
        fun refill(current: () -> Unit) = Unit
        fun recover(limit: Int, current: () -> Unit): SealedSourceRecovery.Pass?
        fun current()
        fun cancelNetwork()
    }

    data class Result(
        val state: State,
        val nextAfterMillis: Long,
        val sources: SealedSourceRecovery.Pass? = null,
        val received: Int = 0,
        val helped: Int = 0,
        val revoked: Int = 0
    )

    data class Checkpoint(
        val last: Long?,
        val next: Long,
        val failures: Int,
        val cursor: String,
        val pages: Int
    ) {
        /**
         * These limits match the worker's own: failures is capped at 6, and pages returns to 0 on
         * reaching MAX_PAGES, so neither 7 nor 8 is ever saved.
         */
        init {
            require(last == null || last >= 0L)
            require(next >= 0L)
            require(failures >= 0 && failures < 7)
            require(pages >= 0 && pages < MAX_PAGES)
            require(cursor.isEmpty() || cursor.matches(Regex("[a-f0-9]{64}")))
        }
    }

    private var last = restored?.last
    private var next = restored?.next ?: 0L
    private var failures = restored?.failures ?: 0
    private var cursor = restored?.cursor ?: ""
    private var pages = restored?.pages ?: 0
    private var stopped = false
    private val running = AtomicBoolean(false)
    private val generation = AtomicLong(0L)
    private val gate = Any()

    fun checkpoint(): Checkpoint = synchronized(gate) {
        // A checkpoint taken during a pass would capture half-updated scheduling, so it fails
        // while runOnce is active.
        check(!running.get())
        Checkpoint(last, next, failures, cursor, pages)
    }
    /**
     * The generation bump makes the current callback of any running pass throw, and cancelNetwork
     * is called outside the lock.
     */
    fun stop() { synchronized(gate) { stopped = true; generation.incrementAndGet() }; port.cancelNetwork() }

    fun runOnce(online: Boolean, helpAllowed: Boolean, signal: Signal = Signal.IDLE): Result {
        // A concurrent caller gets BUSY with a 15 s hint and changes no state.
        if (!running.compareAndSet(false, true)) {
            return Result(State.BUSY, 15_000L)
        }
        try {
        val started = generation.get()
        val now = elapsed()
        require(now >= 0L)
        synchronized(gate) {
            if (stopped) return Result(State.STOPPED, 0L)
            check(last == null || now >= last!!) { "Sync monotonic clock moved backwards" }
            // A CHANGED signal with no pending failures moves the due time to 15 s after the last
            // run; e.g. last 100000, next 400000 and now 120000 give due 115000, so the pass runs
            // now.
            val due = if (signal == Signal.CHANGED && failures == 0 && last != null) {
                Math.addExact(last!!, 15_000L)
            } else {
                next
            }
            if (now < due) return Result(State.WAIT, due - now)
            last = now
            // Next is set a full idle pause ahead before any work, so a pass that throws
            // (cancellation, lost authentication, clock check) still waits 5 minutes.
            next = Math.addExact(now, IDLE_PAUSE)
        }
        // Called before and after each phase and by the port during long work; it throws once stop
        // has changed the generation.
        val current = {
            if (generation.get() != started) throw CancellationException("Sealed sync stopped")
            port.current()
        }
        var recovered: SealedSourceRecovery.Pass? = null
        var incoming = 0
        var valuable = false
        var more = false
        var retry = false
        var helped = 0
        var revoked = 0
        // Runs one phase; any failure other than cancellation or lost authentication marks the pass for retry.
        fun attempted(action: () -> Unit): Boolean { current(); return try { action(); false } catch (failure: CancellationException) { throw failure } catch (failure: SealedMailbox.Failure) { if (failure.authenticationRequired) { stop(); throw failure }; current(); true } catch (_: Exception) { current(); true } }
        if (attempted { recovered = port.recover(8, current); if (requireNotNull(recovered).retries > 0) retry = true }) retry = true
        if (online) {
            if (attempted { port.repairClock(current) }) retry = true
            if (attempted { revoked = port.revoke(2, current) }) retry = true
            if (attempted { val pass = port.receive(cursor, 4)
                valuable = pass.polled || pass.results.any { it == SealedInternetInbox.Result.STORED }
                incoming = pass.results.count { it == SealedInternetInbox.Result.STORED }
                if (pass.results.any { it == SealedInternetInbox.Result.RETRY }) retry = true
                // An unpolled pass keeps more set, so the next pass comes after the short
                // MIN_PAUSE.
                if (pass.polled) {
                    pages += 1
                    // Paging stops after MAX_PAGES polled pages or when there is no next cursor,
                    // and the cursor restarts from empty; otherwise more asks for MIN_PAUSE.
                    if (pass.next == null || pages >= MAX_PAGES) {
                        cursor = ""; pages = 0
                    } else { cursor = pass.next; more = true }
                } else more = true
            }) retry = true
            // Help and refill run only when the inbox pass polled or stored something.
            if (helpAllowed && valuable) {
                if (attempted { helped = port.help(4).count { it != SealedInternetExit.Result.STALE } }) retry = true
                if (attempted { port.refill(current) }) retry = true
            }
        }
        current()
        val done = elapsed()
        check(done >= now)
        val pause: Long
        synchronized(gate) {
            last = done
            // With shl, failures 1 gives 30000, 2 gives 60000 and 5 gives 480000, while 6 gives
            // 960000, which is capped to 600000; a clean pass resets failures to 0.
            failures = if (retry) minOf(failures + 1, 6) else 0
            pause = if (retry) {
                minOf(MAX_BACKOFF, FAILURE_PAUSE shl (failures - 1))
            } else if (more) {
                MIN_PAUSE
            } else {
                IDLE_PAUSE
            }
            next = Math.addExact(done, pause)
        }
        return Result(
            if (retry) State.RETRY else State.COMPLETE,
            pause,
            recovered,
            incoming,
            helped,
            revoked
        )
        } finally {
            running.set(false)
        }
    }

    companion object {
        const val MIN_PAUSE = 15_000L
        const val IDLE_PAUSE = 300_000L
        const val FAILURE_PAUSE = 30_000L
        const val MAX_BACKOFF = 600_000L
        const val MAX_PAGES = 8
    }
}
