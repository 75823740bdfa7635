/*
 * Fetches and parses media metadata in exchange. It then returns the parsed value only after the
 * caller's request matches and the transport confirms the same owner, access epoch and job.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.Job

/** Parsed media metadata scoped to the operation that acquired it. */
internal class BrowserEpochMediaResponse private constructor(
    private val transport: BrowserEpochMediaTransport,
    private val request: EpochMediaRequest,
    private val value: EpochMediaMetadata,
) {
    internal fun metadata(
        expected: EpochMediaRequest,
        owner: String,
        accessEpoch: String,
        job: Job,
    ): EpochMediaMetadata {
        request.requireSame(expected)
        transport.requireResponseScope(owner, accessEpoch, job)
        return value
    }

    companion object {
        internal fun exchange(
            transport: BrowserEpochMediaTransport,
            request: EpochMediaRequest,
        ): BrowserEpochMediaResponse {
            val raw = transport.fetch(request)
            // Parsing happens before construction, so if request.metadata throws, no response
            // object is created.
            return BrowserEpochMediaResponse(transport, request, request.metadata(raw))
        }
    }
}
