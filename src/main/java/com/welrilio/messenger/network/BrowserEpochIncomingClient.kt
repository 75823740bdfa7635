/*
 * Pulls one conversation's incoming journal events page by page and flushes retained events after
 * every step. receive takes a delivery snapshot from the coordinator and flushes it, then
 * repeatedly requests events from the snapshot's cursor, lets the coordinator drain the response
 * into a new snapshot, and flushes again. The job is checked around each transport, coordinator
 * and receiver call, so cancellation stops the pass between steps.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/** Receives incoming journal events for a conversation and hands retained photo and application events off in bounded batches. */
internal class BrowserEpochIncomingClient(
    private val owner: String,
    private val server: String,
    private val store: AndroidBrowserLinkStore,
    private val coordinator: FreshAndroidCoordinator,
    private val transport: BrowserEpochJournalTransport,
    private val photos: BrowserEpochPhotoReceiver,
    private val accessEpoch: String,
    private val job: Job,
) {
    /**
     * drained is true when the final snapshot no longer needs a drain, and historyEvents lists the
     * handed-off event ids in the order they were delivered.
     */
    data class Result(
        val lastEvent: String,
        val drained: Boolean,
        val historyEvents: List<String>,
        val pendingEvents: List<String>,
        val projectionPageFull: Boolean,
    )

    fun receive(conversation: String): Result {
        var delivery = captureDelivery(conversation)
        val historyEvents = mutableListOf<String>()
        delivery = deliverRetained(historyEvents, delivery, conversation)
        var events = 0
        /**
         * The budget counts cursor advance, not handoffs, so after 6 imported events the next
         * limit is min(5, 2) = 2.
         */
        while (events < MAX_EVENTS) {
            job.ensureActive()
            // At most five journal events are requested per page.
            val limit = minOf(5, MAX_EVENTS - events)
            val previous = delivery.lastEvent
            val response = transport.exchange(
                EpochJournalRequest.incomingEvents(server, delivery.channel, delivery.lastEvent, limit),
            )
            job.ensureActive()
            delivery = coordinator.drainIncomingDelivery(
                owner,
                server,
                store.read(),
                conversation,
                accessEpoch,
                job,
                delivery,
                response,
                limit,
            )
            // Cursors are parsed as numbers, so a move from 10 to 13 counts 3 imported events. The
            // check below fails if the cursor moves backwards or by more than limit.
            val imported = delivery.lastEvent.toLong() - previous.toLong()
            check(imported in 0..limit.toLong()) { "fresh_incoming_cursor_changed" }
            events += imported.toInt()
            delivery = deliverRetained(historyEvents, delivery, conversation)
            if (!delivery.needsDrain) break
            // This is reached only when another drain is needed, so a page that left the cursor
            // where it was throws here instead of looping on the same position.
            check(imported > 0) { "fresh_incoming_no_progress" }
        }
        job.ensureActive()
        return Result(
            delivery.lastEvent,
            !delivery.needsDrain,
            historyEvents.toList(),
            delivery.pendingEvents.toList(),
            delivery.projectionPageFull,
        )
    }

    private fun captureDelivery(conversation: String): FreshAndroidCoordinator.IncomingDelivery {
        job.ensureActive()
        coordinator.requireOldOutcomeNetworkBoundary()
        return coordinator.incomingDelivery(owner, server, store.read(), conversation, accessEpoch, job)
    }

    /**
     * historyEvents is shared with receive, so once 8 events are handed off in one call, later
     * flushes return their delivery unchanged. Each pass takes the first pending event that is a
     * photo or application event. A photo is delivered alone and the snapshot is recaptured.
     * Applications go out as the leading run before the next photo, trimmed to the remaining
     * budget. For example, retained [a1, a2, p1] hands off [a1, a2] first.
     */
    private fun deliverRetained(
        historyEvents: MutableList<String>,
        initial: FreshAndroidCoordinator.IncomingDelivery,
        conversation: String,
    ): FreshAndroidCoordinator.IncomingDelivery {
        var delivery = initial
        while (historyEvents.size < MAX_EVENTS) {
            val photoEvents = delivery.photoEvents.toSet()
            val applicationEvents = delivery.applicationEvents.toSet()
            val retained = delivery.pendingEvents
                .filter { it in photoEvents || it in applicationEvents }
            val nextPending = retained.firstOrNull() ?: break
            job.ensureActive()
            if (nextPending in photoEvents) {
                // The photo receiver must answer "history"; any other answer throws before the
                // event is recorded.
                check(photos.deliver(conversation, nextPending) == "history")
                job.ensureActive()
                historyEvents += nextPending
                delivery = captureDelivery(conversation)
                continue
            }
            val readyBlock = retained
                .takeWhile { it in applicationEvents }
                .take(MAX_EVENTS - historyEvents.size)
            delivery = coordinator.handoffIncomingApplications(
                owner,
                server,
                store.read(),
                conversation,
                readyBlock,
                accessEpoch,
                job,
            )
            job.ensureActive()
            historyEvents += readyBlock
        }
        return delivery
    }

    private companion object {
        const val MAX_EVENTS = 8
        const val MAX_HANDOFFS = 8
    }
}
