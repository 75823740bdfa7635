/*
 * Uploads an outgoing photo's saved encrypted file and records the server's response with the
 * coordinator. upload returns READY when the coordinator has no outgoing photo for the item. If a
 * descriptor is already saved, upload returns READY or EXPIRED based on that descriptor's
 * expiresAt. Otherwise it checks the file's size and hash, proves the file decrypts and validates,
 * confirms the snapshot is unchanged, and sends the bytes. It then requires that a descriptor was
 * recorded. The encrypted buffer is zeroed on every exit path.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import org.json.JSONException
import org.json.JSONObject

internal class BrowserEpochPhotoSender(
    context: Context,
    private val owner: String,
    private val server: String,
    private val store: AndroidBrowserLinkStore,
    private val coordinator: FreshAndroidCoordinator,
    private val transport: BrowserEpochMediaTransport,
    private val accessEpoch: String,
    private val job: Job,
) {
    /**
     * READY is returned when there is nothing to upload, when an unexpired descriptor exists, or
     * after a successful upload. EXPIRED is returned only for a saved descriptor whose expiresAt
     * has passed.
     */
    enum class Completion { READY, EXPIRED }

    private val files = PhotoFiles(context, owner, server)

    private fun capture(
        conversationId: String,
        compositeId: String,
        before: FreshAndroidCoordinator.NegativeDelivery,
    ) = coordinator.outgoingPhoto(
        owner,
        server,
        store.read(),
        conversationId,
        compositeId,
        accessEpoch,
        job,
        before,
    )

    @Throws(JSONException::class)
    fun upload(
        conversation: String,
        itemKey: String,
        before: FreshAndroidCoordinator.NegativeDelivery,
    ): Completion {
        job.ensureActive()
        val expected = capture(conversation, itemKey, before) ?: return Completion.READY
        expected.savedDescriptor?.let { descriptor ->
            return if (JSONObject(descriptor).getLong("expiresAt") > System.currentTimeMillis()) {
                Completion.READY
            } else {
                Completion.EXPIRED
            }
        }
        val encrypted = files.bytes(expected.photo)
        try {
            // Refuse to upload when the saved file no longer matches the recorded size and hash.
            check(
                encrypted.size == expected.photo.size &&
                    BrowserDeviceRoster.hash(encrypted) == expected.photo.sha256
            ) { "epoch_photo_upload_file_changed" }
            val plain = expected.photo.decrypt(server, encrypted)
            try {
                expected.photo.validatePlain(plain)
            } finally {
                plain.fill(0)
            }
            // The snapshot is taken again just before sending; it must still exist and match the
            // one whose file was checked.
            val latest = checkNotNull(capture(conversation, itemKey, before))
            expected.requireSame(latest)
            job.ensureActive()
            // The response is handed to recordOutgoingPhoto inside use, so it is closed after
            // recording even if recording throws.
            transport.exchange(expected.recoverRequest(), encrypted).use { response ->
                coordinator.recordOutgoingPhoto(
                    owner,
                    server,
                    store.read(),
                    conversation,
                    itemKey,
                    accessEpoch,
                    job,
                    before,
                    expected,
                    response,
                )
            }
            encrypted.fill(0)
            // After recording, a fresh snapshot must hold a saved descriptor; otherwise the upload
            // is reported as still pending.
            val recorded = checkNotNull(capture(conversation, itemKey, before))
            check(recorded.savedDescriptor != null) { "epoch_photo_upload_pending" }
            job.ensureActive()
            return Completion.READY
        } finally {
            encrypted.fill(0)
        }
    }
}
