/*
 * Brings an incoming photo for one conversation event onto the device and then acknowledges it to
 * the server, recording each stage with the coordinator. receive takes a coordinator snapshot
 * first. If no descriptor is saved, it fetches metadata, reuses or downloads the encrypted file,
 * proves it decrypts and validates, saves it, records "saved" and re-captures. It then re-verifies
 * the saved file, sends the received request unless it was already sent, and records "received".
 * Between steps, current() compares a fresh capture with the original snapshot. deliver wraps this
 * with a handoff attempt before and a required handoff after.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.mlslab.EpochIncomingPhoto
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class BrowserEpochPhotoReceiver(
    context: Context,
    private val owner: String,
    private val server: String,
    private val store: AndroidBrowserLinkStore,
    private val coordinator: FreshAndroidCoordinator,
    private val transport: BrowserEpochMediaTransport,
    private val accessEpoch: String,
    private val job: Job,
) {
    private val files = PhotoFiles(context, owner, server)

    fun deliver(conversation: String, eventId: String): String {
        job.ensureActive()
        // The first handoff call adds a trailing true argument. If it succeeds, deliver returns
        // without any network work; otherwise receive runs and the second handoff must succeed.
        if (coordinator.handoffIncomingPhoto(
                owner,
                server,
                store.read(),
                conversation,
                eventId,
                accessEpoch,
                job,
                true,
            )
        ) {
            return "history"
        }
        receive(conversation, eventId)
        check(
            coordinator.handoffIncomingPhoto(
                owner,
                server,
                store.read(),
                conversation,
                eventId,
                accessEpoch,
                job,
            )
        )
        return "history"
    }

    /**
     * capture checks the job, then calls requireOldOutcomeNetworkBoundary, then discards its
     * result and returns the coordinator's incomingPhoto snapshot.
     */
    private fun capture(conversationId: String, compositeId: String) =
        coordinator.also { job.ensureActive() }
            .requireOldOutcomeNetworkBoundary()
            .let {
                coordinator.incomingPhoto(
                    owner,
                    server,
                    store.read(),
                    conversationId,
                    compositeId,
                    accessEpoch,
                    job,
                )
            }

    private fun current(conversationId: String, compositeId: String, expected: EpochIncomingPhoto) {
        // Each call takes a fresh capture, which also rechecks the job and the boundary, and
        // passes it to requireSame against the snapshot the caller started from.
        expected.requireSame(capture(conversationId, compositeId))
    }

    private fun verify(expected: EpochIncomingPhoto, encrypted: ByteArray) {
        // Decryption and validation exist only to prove the encrypted bytes are good. The
        // plaintext is zeroed even when validatePlain throws.
        val plain = expected.photo.decrypt(server, encrypted)
        try {
            expected.photo.validatePlain(plain)
        } finally {
            plain.fill(0)
        }
    }

    private fun verifySaved(
        conversationId: String,
        compositeId: String,
        expected: EpochIncomingPhoto,
    ) {
        // The file read is bracketed by snapshot checks, so a state change while reading makes the
        // verification fail.
        current(conversationId, compositeId, expected)
        val saved = files.bytes(expected.photo)
        try {
            verify(expected, saved)
        } finally {
            saved.fill(0)
        }
        current(conversationId, compositeId, expected)
    }

    fun receive(conversation: String, eventId: String): String {
        var expected = capture(conversation, eventId)
        if (expected.savedDescriptor == null) {
            val descriptorRequest = expected.descriptorRequest()
            val response = transport.exchange(descriptorRequest)
            val metadata = response.metadata(
                descriptorRequest,
                owner,
                accessEpoch,
                job,
            )
            current(conversation, eventId, expected)
            // Expiry is strict: a metadata expiresAt equal to the current time counts as
            // unavailable.
            check(
                metadata.state == "committed" &&
                    metadata.available &&
                    metadata.expiresAt > System.currentTimeMillis()
            ) { "epoch_photo_unavailable" }
            val descriptor = metadata.photoJson
            // A file left by an earlier attempt is verified in place instead of being downloaded
            // again.
            if (files.exists(expected.photo)) {
                verifySaved(conversation, eventId, expected)
            } else {
                val request = EpochMediaBinaryRequest.read(
                    server,
                    expected.channel,
                    descriptor,
                    expected.author,
                    expected.sequence,
                    expected.deadline,
                )
                transport.exchange(request).use { response ->
                    val encrypted = response.bytes(request, owner, accessEpoch, job)
                    try {
                        current(conversation, eventId, expected)
                        verify(expected, encrypted)
                        current(conversation, eventId, expected)
                        // The file is saved only after verification and a final snapshot check;
                        // the buffer is zeroed afterwards whether saving succeeds or fails.
                        files.saveRetainedPhoto(expected.photo, encrypted)
                    } finally {
                        encrypted.fill(0)
                    }
                }
                verifySaved(conversation, eventId, expected)
            }
            coordinator.recordIncomingPhoto(
                owner,
                server,
                store.read(),
                conversation,
                expected,
                descriptor,
                "saved",
                accessEpoch,
                job,
            )
            // The snapshot is re-captured so that expected now carries the descriptor just
            // recorded, which the received step below needs.
            expected = capture(conversation, eventId)
        }
        verifySaved(conversation, eventId, expected)
        // Once received is already recorded, no acknowledgement request is sent again.
        if (expected.received) {
            return "received"
        }
        val descriptor = checkNotNull(expected.savedDescriptor)
        val request = EpochMediaBinaryRequest.received(
            server,
            expected.channel,
            descriptor,
            expected.author,
            expected.sequence,
            expected.deadline,
        )
        transport.exchange(request).use { response ->
            check(response.received(request, owner, accessEpoch, job))
            verifySaved(conversation, eventId, expected)
            coordinator.recordIncomingPhoto(
                owner,
                server,
                store.read(),
                conversation,
                expected,
                descriptor,
                "received",
                accessEpoch,
                job,
            )
        }
        // The coordinator must now report the photo as received; otherwise this call fails instead
        // of returning received.
        check(capture(conversation, eventId).received)
        job.ensureActive()
        return "received"
    }
}
