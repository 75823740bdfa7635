/*
 * Times named phases of browser work as spans on a monotonic nanosecond clock. Each finished span
 * is reported to the observer as an Event. begin captures the observer current at that moment. end
 * reports a span at most once, and only if that same observer is still installed, so replacing or
 * clearing the observer drops spans that are still open. Exceptions thrown by the observer are
 * swallowed.
 */
package com.welrilio.messenger.network

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class BrowserTiming(private val now: () -> Long = SystemClock::elapsedRealtimeNanos) {
    enum class Phase(val label: String) {
        ACCOUNT_TOTAL("account_total"),
        ACCOUNT_WAIT("account_wait"),
        ACCESS_LEASE("access_lease"),
        CREDENTIAL_LOAD("credential_load"),
        ACCOUNT_OPEN("account_open"),
        ACCOUNT_ACTION("account_action"),
        WORKER_TOTAL("worker_total"),
        WORKER_JOURNAL("worker_journal"),
        WORKER_ACTION("worker_action"),
        WORKER_FINAL("worker_final"),
        PEER_TRUST_READ("peer_trust_read"),
        LINKED_RECEIPT_SEND("linked_receipt_send"),
        CONTEXT_GET("context_get"),
        CONTEXT_ADOPT("context_adopt"),
        CONTEXT_PAGE("context_page"),
        INBOX_GET("inbox_get"),
        INCOMING_APPLY("incoming_apply"),
        PROJECTION("projection"),
        INCOMING_ACK("incoming_ack"),
        INBOX_ADVANCE("inbox_advance"),
        OUTGOING_PREPARE("outgoing_prepare"),
        OUTGOING_ENCRYPT("outgoing_encrypt"),
        OUTGOING_PENDING("outgoing_pending"),
        OUTGOING_GUARD("outgoing_guard"),
        OUTGOING_POST("outgoing_post"),
        OUTGOING_SETTLE("outgoing_settle"),
        OUTGOING_ACCEPTED("outgoing_accepted")
    }

    data class Event(
        val phase: Phase,
        val spanId: Long,
        val startedNs: Long,
        val finishedNs: Long
    )

    /**
     * The observer is volatile because spans may begin and end on different threads. While it is
     * null, begin returns null without reading the clock.
     */
    @Volatile
    var observer: ((Event) -> Unit)? = DeliveryTiming.browserObserver()

    /**
     * Span ids start at 1 and grow by one for each begin that has an observer, counted per
     * instance.
     */
    private val sequence = AtomicLong()

    internal fun begin(phase: Phase): Span? {
        val sink = observer ?: return null
        return Span(
            phase = phase,
            id = sequence.incrementAndGet(),
            startedNs = now(),
            sink = sink
        )
    }

    internal fun end(span: Span?) {
        // compareAndSet turns a second end of the same span into a no-op. The identity check drops
        // spans begun under an earlier observer.
        if (span == null || !span.ended.compareAndSet(false, true) || observer !== span.sink) return
        // Keeps an observer failure from propagating into the code being measured.
        runCatching {
            span.sink(Event(span.phase, span.id, span.startedNs, now()))
        }
    }

    class Span(
        val phase: Phase,
        val id: Long,
        val startedNs: Long,
        val sink: (Event) -> Unit
    ) {
        val ended = AtomicBoolean(false)
    }
}
