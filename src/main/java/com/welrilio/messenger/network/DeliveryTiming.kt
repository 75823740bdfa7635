/*
 * Records delivery and UI-history timings along two independent paths. history() files each
 * captured phase as a millisecond line into one of six bounded deques, guarded by this object's
 * monitor, and historyReport() returns a snapshot of them. Separately, begin(), end(), point() and
 * the browser observer write nanosecond start/end lines to the log. That happens only if verbose
 * logging was on when the object initialized, fewer than 4096 events have been logged, and under
 * three minutes have passed since initialization.
 */
package com.welrilio.messenger.network

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * Timing hub for delivery and bounded browser phases.
 *
 * Logging happens only when verbose logging is enabled for [TAG]. When
 * enabled, the session is hard-bounded to three minutes and at most 4096
 * log messages.
 */
object DeliveryTiming {
    private const val TAG = "ShumimTiming"

    /**
     * Any Throwable from the loggability check leaves logging off for the whole process.
     */
    private val enabled = try {
        Log.isLoggable(TAG, Log.VERBOSE)
    } catch (_: Throwable) {
        false
    }
    /**
     * Fixed once when the object initializes, so the three-minute window starts at first access.
     * When disabled it stays 0 and is never consulted meaningfully.
     */
    private val deadline =
        if (enabled) SystemClock.elapsedRealtime() + 180_000L else 0L
    private val events = AtomicInteger()

    /** Local, in-memory stage traces. They capture only fixed stage names and
     *  integer milliseconds. Protected by this object's monitor. */
    private val localHistory = ArrayDeque<String>()
    private val localReceiving = ArrayDeque<String>()
    private val localMaintenance = ArrayDeque<String>()
    private val localMedia = ArrayDeque<String>()
    private val localAttachmentStages = ArrayDeque<String>()
    private val localSending = ArrayDeque<String>()

    /** Capacity of the history-render trace. */
    private const val HISTORY_CAPACITY = 24

    private val deliveryPhases = setOf(
        "queue_durable", "sync_queue_wait", "sync_pass", "sync_prepare",
        "sync_initial_receive", "sync_receive", "outbox_prepare", "outbox_send", "sync_maintenance",
        "sync_phone_receive", "inbox_prepare", "inbox_page", "inbox_commit", "inbox_media", "inbox_metadata",
        "media_download", "media_decrypt", "media_validate", "media_save", "media_ack", "outbox_route",
        "outbox_receipt", "outbox_media", "outbox_encrypt", "outbox_http", "outbox_device_attempt",
        "outbox_device_renewal", "outbox_phone_choice",
    )

    /**
     * Phases outside both sets are ignored by history(). The ui_history_* names fall through to
     * localHistory.
     */
    fun capturesLocally(phase: String): Boolean =
        phase in deliveryPhases ||
            phase in setOf("ui_history_first", "ui_history_window", "ui_history_quotes", "ui_history_wait")

    /** Appends [line], dropping the oldest entries so [target] stays below [limit]. */
    private fun add(target: ArrayDeque<String>, limit: Int, line: String) {
        // Trims until the size is below the limit, so after the append the size never exceeds the
        // limit. For example, with limit 4 and 4 entries, one is dropped and the size stays 4.
        while (target.size >= limit) target.removeFirst()
        target.addLast(line)
    }

    @Synchronized
    fun history(phase: String, millis: Long) {
        if (!capturesLocally(phase)) return
        // Order matters: inbox_media is tested before the inbox_ prefix, otherwise it would land
        // in localReceiving. sync_pass, for example, reaches the deliveryPhases branch and goes to
        // localMaintenance (12).
        val (target, limit) = when {
            phase.startsWith("outbox_") || phase == "queue_durable" -> localSending to 32
            phase == "inbox_media" -> localMedia to 4
            phase.startsWith("media_") -> localAttachmentStages to 24
            phase.startsWith("inbox_") ||
                phase in setOf("sync_initial_receive", "sync_receive", "sync_phone_receive") ->
                localReceiving to 24
            phase in deliveryPhases -> localMaintenance to 12
            else -> localHistory to HISTORY_CAPACITY
        }
        add(target, limit, "$phase: ${millis.coerceAtLeast(0)} ms")
    }

    @Synchronized
    fun historyRead(totalMillis: Long, decodeMillis: Long, hits: Int, misses: Int, cancelled: Boolean) {
        // Unlike history(), this skips the capturesLocally filter and always records.
        add(
            localHistory,
            HISTORY_CAPACITY,
            "ui_history_read: total=${totalMillis.coerceAtLeast(0)} ms " +
                "decode=${decodeMillis.coerceAtLeast(0)} ms hits=${hits.coerceAtLeast(0)} " +
                "misses=${misses.coerceAtLeast(0)} cancelled=$cancelled")
    }

    /**
     * The worst case is 24+32+24+12+4+24 = 120 lines, taken atomically under the monitor.
     */
    @Synchronized
    fun historyReport(): List<String> =
        localHistory.toList() + localSending.toList() + localReceiving.toList() +
            localMaintenance.toList() + localMedia.toList() + localAttachmentStages.toList()

    /**
     * The counter never decreases and the clock is monotonic, so once this turns false it stays
     * false.
     */
    private fun active(): Boolean =
        enabled &&
            events.get() < 4096 &&
            SystemClock.elapsedRealtime() < deadline

    fun begin(): Long? = if (active()) SystemClock.elapsedRealtimeNanos() else null

    fun point(phase: String) {
        begin()?.let { completed(phase, it, it) }
    }

    fun end(phase: String, started: Long?) {
        // Re-checking drops an event that began inside the window but finished after it closed.
        if (started != null && active()) {
            completed(phase, started, SystemClock.elapsedRealtimeNanos())
        }
    }

    private fun completed(phase: String, started: Long, finished: Long) {
        if (!active()) return
        // Names must be 1–48 lowercase letters or underscores; anything else is silently dropped.
        if (phase.length !in 1..48 || phase.any { it !in 'a'..'z' && it != '_' }) return
        // Concurrent callers can pass active() together, so the sequence may exceed 4096; this
        // second bound keeps the log within the cap.
        val sequence = events.incrementAndGet()
        if (sequence <= 4096) {
            try {
                Log.i(TAG, "n=$sequence phase=$phase start_ns=$started end_ns=$finished")
            } catch (_: Throwable) {
            }
        }
    }

    /** Bridges the browser layer's phases into this log while timing is active. */
    fun browserObserver(): ((BrowserTiming.Event) -> Unit)? {
        // The result is null if inactive now; the returned lambda still re-checks through
        // completed().
        if (!active()) return null
        return { event -> completed(event.phase.label, event.startedNs, event.finishedNs) }
    }
}
