/*
 * Runs a budgeted, paged sweep over ready relay spool entries, advancing a recipient search on
 * each entry a few steps per call. Each runOnce call checks for cancellation, enforces a minimum
 * pause using the injected clock, and reads one page after the cursor. It then starts, resumes or
 * backs off a scan for each entry, saving progress and the cursor through the Port. Per-entry
 * state lives in a bounded, insertion-ordered map that is cleared whenever the port's revision
 * changes. An atomic flag serialises calls, so a call made during another returns BUSY.
 */
package com.welrilio.messenger.nearby.relay

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class SealedRecipientWorker(
    private val port: Port,
    private val elapsed: () -> Long,
) {
    private val running = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    /**
     * Insertion order makes the first key the oldest tracked entry, which is the one evicted once
     * MAX_TRACKED records are held.
     */
    private val saved = LinkedHashMap<String, Saved>()
    /**
     * Permit ids visited in the current pass; at the end of a pass, records not in this set are
     * dropped from saved.
     */
    private val seen = HashSet<String>()
    /**
     * An empty cursor means the sweep starts from the beginning, since page entries must compare
     * strictly greater than it.
     */
    private var cursor = ""
    private var revision: String? = null
    private var due = 0L
    /**
     * Steps charged over the worker's lifetime; nothing resets it, so once it reaches MAX_STEPS
     * every later call returns EXHAUSTED.
     */
    private var spent = 0
    /**
     * The last clock reading, used to reject a clock that moves backwards.
     */
    private var last = -1L

    fun stop() {
        stopped.set(true)
    }

    /**
     * The checks run in a fixed order (stop flag, then the caller's check, then the port's check),
     * and any of them may throw to abort the pass.
     */
    private fun current(check: () -> Unit) {
        if (stopped.get()) throw CancellationException("Recipient window ended")
        check()
        port.current()
    }

    fun runOnce(check: () -> Unit = {}): Result {
        if (stopped.get()) return Result(State.STOPPED)
        if (!running.compareAndSet(false, true)) return Result(State.BUSY, nextAfterMillis = MIN_PAUSE)
        try {
            current(check)
            val running = elapsed()
            if (running < 0L || running < last) {
                throw IllegalStateException("Recipient monotonic clock moved backwards")
            }
            if (spent >= MAX_STEPS) {
                return Result(State.EXHAUSTED)
            }
            if (running < due) {
                val wait = due - running
                return Result(State.WAIT, nextAfterMillis = wait)
            }
            last = running
            // The next deadline is set before any port work, so a pass that throws still delays
            // the next one by MIN_PAUSE.
            due = Math.addExact(running, MIN_PAUSE)
            val currentRevision = port.revision()
            if (currentRevision != revision) {
                saved.clear()
                seen.clear()
                // Only the first revision loads the persisted cursor. A later revision change
                // keeps the in-memory cursor but drops all scans.
                if (revision == null) cursor = port.cursor()
                revision = currentRevision
            }
            val page = port.page(cursor, PAGE)
            // The page must be sorted, strictly after the cursor and hold only ready, locally unsourced parcels.
            require(
                page.size <= PAGE &&
                    page.zipWithNext().all { it.first.permitId < it.second.permitId } &&
                    page.all {
                        it.permitId > cursor &&
                            it.source == null &&
                            it.state == SealedRelaySpool.State.READY
                    },
            )
            var delivered = 0
            var charged = 0
            // A full page suggests more entries may follow the cursor.
            var moreWork = page.size == PAGE
            for (entry in page) {
                if (spent >= MAX_STEPS) break
                current(check)
                seen += entry.permitId
                var record = saved[entry.permitId]
                if (record == null || record.entry != entry) {
                    if (saved.size >= MAX_TRACKED) {
                        val oldest = saved.keys.first()
                        saved.remove(oldest)
                    }
                    record = Saved(entry)
                    saved[entry.permitId] = record
                }
                cursor = entry.permitId
                // The cursor still moves past an entry that is backing off, so it is revisited
                // only on the next pass.
                if (record.retryAt > running) {
                    moreWork = moreWork || !record.complete
                    continue
                }

                // The budget is clipped at the end, so with spent at 127 an entry gets 1 step and
                // spent reaches 128.
                val allowed = minOf(PER_PARCEL, MAX_STEPS - spent)
                spent += allowed
                charged += allowed
                try {
                    // A completed record gets a fresh scan that starts from port.progress, which
                    // NO_MATCH saved as 0.
                    if (record.complete) {
                        record.scan = null
                        record.complete = false
                    }
                    val scan = record.scan ?: port.scan(entry, port.progress(entry, currentRevision)).also {
                        record.scan = it
                    }
                    val pass = scan.runOnce(allowed)
                    require(pass.examined in 0..allowed)
                    current(check)
                    record.failures = 0
                    when (pass.state) {
                        SealedRecipientSearch.State.DELIVERED -> {
                            saved.remove(entry.permitId)
                            delivered++
                        }

                        SealedRecipientSearch.State.NO_MATCH -> {
                            port.saveProgress(entry, currentRevision, 0)
                            record.scan = null
                            record.complete = true
                            record.retryAt = Math.addExact(running, NEGATIVE_TTL)
                        }

                        SealedRecipientSearch.State.MORE -> {
                            port.saveProgress(entry, currentRevision, scan.checkpoint())
                            moreWork = true
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    current(check)
                    record.scan = null
                    record.complete = false
                    // Exponential back-off, capped at the negative-result TTL.
                    record.failures = minOf(record.failures + 1, 5)
                    record.retryAt = Math.addExact(
                        running,
                        minOf(RETRY_PAUSE shl (record.failures - 1), NEGATIVE_TTL),
                    )
                    moreWork = true
                }
            }
            // A short page that was fully walked ends the pass; start again from the beginning next time.
            if (page.size < PAGE && (page.isEmpty() || cursor == page.last().permitId)) {
                cursor = ""
                saved.keys.retainAll(seen)
                seen.clear()
            }
            current(check)
            port.saveCursor(cursor)
            val after = elapsed()
            // A later reading must not be earlier than the one taken at the start of the pass.
            check(after >= running)
            last = after
            due = Math.addExact(after, MIN_PAUSE)
            if (spent >= MAX_STEPS) {
                return Result(State.EXHAUSTED, delivered = delivered, steps = charged)
            }
            val pollNow = moreWork || saved.values.any { !it.complete }
            // A full page polls again after MIN_PAUSE. Otherwise the wait is the earliest retry
            // among incomplete records, at least MIN_PAUSE, so a retryAt 10s ahead gives 10,000
            // ms.
            val next = if (!pollNow) null else if (page.size == PAGE) MIN_PAUSE else saved.values
                .filter { !it.complete }
                .minOfOrNull { (it.retryAt - after).coerceAtLeast(MIN_PAUSE) }
                ?: MIN_PAUSE
            return Result(
                if (pollNow) State.MORE else State.COMPLETE,
                next,
                delivered = delivered,
                steps = charged,
            )
        } finally {
            running.set(false)
        }
    }

    /**
     * Supplies the spool's cursor, revision, pages, per-revision scan progress and scans, and
     * persists cursor and progress.
     */
    interface Port {
        fun current()
        fun cursor(): String
        fun revision(): String
        fun page(after: String, limit: Int): List<SealedRelaySpool.Entry>
        fun progress(entry: SealedRelaySpool.Entry, revision: String): Int
        fun saveCursor(after: String)
        fun saveProgress(entry: SealedRelaySpool.Entry, revision: String, position: Int)
        fun scan(entry: SealedRelaySpool.Entry, startAt: Int): Scan
    }

    interface Scan {
        fun runOnce(limit: Int): SealedRecipientSearch.Pass
        fun checkpoint(): Int
    }

    enum class State { COMPLETE, MORE, WAIT, EXHAUSTED, STOPPED, BUSY }
    data class Result(
        val state: State,
        val nextAfterMillis: Long? = null,
        val delivered: Int = 0,
        val steps: Int = 0,
    )

    /**
     * Holds the entry a scan belongs to, its live scan, back-off deadline, failure count, and
     * whether its last scan found no match.
     */
    private data class Saved(
        val entry: SealedRelaySpool.Entry,
        var scan: Scan? = null,
        var retryAt: Long = 0L,
        var failures: Int = 0,
        var complete: Boolean = false,
    )

    /**
     * Times are in milliseconds of the elapsed clock, and steps are units of the scan limit.
     */
    companion object {
        const val PAGE = 4
        const val PER_PARCEL = 2
        const val MAX_STEPS = 128
        const val MIN_PAUSE = 2_000L
        const val RETRY_PAUSE = 30_000L
        const val NEGATIVE_TTL = 5 * 60_000L
        private const val MAX_TRACKED = 256
    }
}
