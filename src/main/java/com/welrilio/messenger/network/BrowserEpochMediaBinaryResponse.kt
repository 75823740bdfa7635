/*
 * Holds the bytes of one media exchange and releases them, or values derived from them, only to a
 * caller that names the same request, owner, access epoch and job. close and every accessor are
 * synchronized on the instance. After close the buffer is zero-filled and each accessor throws.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.Job

/** Binary media response scoped to its exact operation. */
internal class BrowserEpochMediaBinaryResponse private constructor(
    private val transport: BrowserEpochMediaTransport,
    private val request: EpochMediaBinaryRequest,
    private val value: ByteArray,
) : AutoCloseable {
    private var closed = false

    private fun current(
        expected: EpochMediaBinaryRequest,
        owner: String,
        accessEpoch: String,
        job: Job,
    ) {
        check(!closed) { "epoch_media_response_closed" }
        request.requireSame(expected)
        transport.requireResponseScope(owner, accessEpoch, job)
    }

    @Synchronized
    internal fun uploadMetadata(
        expected: EpochMediaBinaryRequest,
        owner: String,
        accessEpoch: String,
        job: Job,
    ): EpochMediaMetadata {
        current(expected, owner, accessEpoch, job)
        return request.uploadMetadata(value)
    }

    @Synchronized
    internal fun bytes(
        expected: EpochMediaBinaryRequest,
        owner: String,
        accessEpoch: String,
        job: Job,
    ): ByteArray {
        current(expected, owner, accessEpoch, job)
        check(request.operation == EpochMediaOperation.READ) { "epoch_media_read_required" }
        // A copy is returned, so zeroing on close does not touch what the caller holds. Only READ
        // requests may expose the raw bytes.
        return value.copyOf()
    }

    @Synchronized
    internal fun received(
        expected: EpochMediaBinaryRequest,
        owner: String,
        accessEpoch: String,
        job: Job,
    ): Boolean {
        current(expected, owner, accessEpoch, job)
        return request.received(value)
    }

    @Synchronized
    override fun close() {
        closed = true
        value.fill(0)
    }

    companion object {
        /**
         * transport.fetch runs before construction, so a fetch that throws leaves no instance to
         * close.
         */
        internal fun exchange(
            transport: BrowserEpochMediaTransport,
            request: EpochMediaBinaryRequest,
            bytes: ByteArray?,
            progress: (Int) -> Unit,
        ): BrowserEpochMediaBinaryResponse = BrowserEpochMediaBinaryResponse(
            transport,
            request,
            transport.fetch(request, bytes, progress),
        )
    }
}
