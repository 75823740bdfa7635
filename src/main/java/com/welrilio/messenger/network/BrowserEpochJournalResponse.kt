/*
 * Keeps a fetched journal body together with the transport and request that produced it. The body
 * is released only to a caller that names the same request, owner, access epoch and job, and the
 * transport's checks are rerun at that moment.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.Job

/** Raw journal response scoped to the exact operation that acquired it. */
internal class BrowserEpochJournalResponse private constructor(
    private val transport: BrowserEpochJournalTransport,
    private val request: EpochJournalRequest,
    private val raw: String,
) {
    internal fun body(expected: EpochJournalRequest, owner: String, accessEpoch: String, job: Job): String {
        request.requireSame(expected)
        transport.requireResponseScope(owner, accessEpoch, job)
        return raw
    }

    companion object {
        /**
         * The fetch runs before construction, so each instance holds a body fetched by its own
         * transport.
         */
        internal fun exchange(
            transport: BrowserEpochJournalTransport,
            request: EpochJournalRequest,
        ): BrowserEpochJournalResponse = BrowserEpochJournalResponse(
            transport,
            request,
            transport.fetch(request),
        )
    }
}
