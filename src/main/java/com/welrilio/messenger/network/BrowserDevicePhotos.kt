/*
 * Moves encrypted attachments for a link context. Upload PUTs a locally stored file that this
 * device sent and verifies the JSON receipt. Receive GETs the file or reuses a cached copy,
 * decrypts it to validate the plaintext, saves it and posts an acknowledgement. Both first
 * validate the message body into a ProtectedAttachment and derive the media path from it. The
 * caller's guard runs between stages, so a throw from it stops the work.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoTransfers
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.mlslab.DevicePhotoBody
import com.welrilio.messenger.mlslab.DevicePhotoObject
import com.welrilio.messenger.mlslab.DeviceProtectedMediaBody
import org.json.JSONException
import org.json.JSONObject

/**
 * progressBinary reports transfer progress; when it is absent or returns null, binary does the
 * transfer, and photoServer is used only for decryption.
 */
internal class BrowserDevicePhotos(
    private val self: String,
    private val server: String,
    private val files: PhotoFiles,
    private val request: (String, String, String?) -> String,
    private val binary: (String, String, ByteArray?, Int) -> ByteArray,
    private val photoServer: String = server,
    private val progressBinary: ((String, String, ByteArray?, Int, (Int) -> Unit) -> ByteArray?)? = null,
) {
    /**
     * Each branch first validates the body against the conversation, message id and sender; photo
     * bodies must not be view-once, and any other body must parse to a voice, video note or video
     * clip.
     */
    private fun photo(c: BrowserDeviceContextState, id: String?, sender: String?, body: String?): ProtectedAttachment {
        check(c.descriptor.server == server)
        return if (DevicePhotoBody.content(body) != null) {
            DevicePhotoBody.validate(body, c.descriptor.conversationId, id, sender)
            val value = checkNotNull(Photo.parse(checkNotNull(DevicePhotoBody.content(body))))
            check(!value.viewOnce)
            value
        } else {
            DeviceProtectedMediaBody.validate(body, c.descriptor.conversationId, id, sender)
            val value = checkNotNull(ProtectedAttachment.parse(checkNotNull(body)))
            check(value is Voice || value is VideoNote || value is VideoClip)
            value
        }
    }

    /**
     * Contexts holding a backlogProof use the backlog/ segment, and the last segment is the object
     * id that upload later compares with the receipt id.
     */
    private fun path(
        c: BrowserDeviceContextState,
        p: ProtectedAttachment,
    ): String =
        "/v3/link/contexts/${c.descriptor.contextId}/${if (c.backlogProof != null) "backlog/" else ""}media/${
            DevicePhotoObject.id(server, p.conversationId, c.descriptor.contextId, p.sender, p.messageId, p.id)
        }"

    private fun transfer(
        method: String,
        path: String,
        body: ByteArray?,
        size: Int,
        photo: ProtectedAttachment,
    ): ByteArray {
        val label =
            if (method == "PUT") {
                uiText(R.string.copy_5b7842464c47, "Отправляем вложение…")
            } else {
                uiText(R.string.copy_794ae5626be0, "Получаем вложение…")
            }
        PhotoTransfers.updateProgress(photo.id, label, 0)
        // Progress starts at 0 and is cleared in finally, so a failed transfer leaves no stale
        // progress entry.
        return try {
            progressBinary?.invoke(method, path, body, size) { PhotoTransfers.updateProgress(photo.id, label, it) }
                ?: binary(method, path, body, size)
        } finally {
            PhotoTransfers.updateProgress(photo.id, null)
        }
    }

    @Throws(JSONException::class)
    fun upload(
        c: BrowserDeviceContextState,
        id: String,
        sender: String,
        body: String,
        guard: () -> Unit,
    ): Boolean {
        // Backlog contexts are read-only, so upload refuses them before any other work.
        check(c.backlogProof == null) { "backlog_read_only" }
        guard()
        val photo = photo(c, id, sender, body)
        check(photo.sender == self)
        val bytes = files.bytes(photo)
        // Local bytes must match the declared size and digest before anything is sent.
        check(bytes.size == photo.size && Photo.digest(bytes) == photo.sha256)
        guard()
        val response = JSONObject(String(transfer("PUT", path(c, photo), bytes, 8192, photo), Charsets.UTF_8))
        guard()
        BrowserDeviceRoster.exact(response, "id", "size", "sha256", "expiresAt", "removed")
        // The receipt's id, digest and size must echo this upload, and removed must be a boolean.
        check(
            response["id"] == path(c, photo).substringAfterLast('/') &&
                response["sha256"] == photo.sha256 &&
                BrowserDeviceRoster.integer(response["size"]) == photo.size.toLong() &&
                response["removed"] is Boolean,
        )
        val expires = BrowserDeviceRoster.integer(response["expiresAt"])
        // With now at 1000 and retainUntil at 5000, an expiresAt of 5000 passes, while 1000 or
        // 5001 throws.
        check(expires > System.currentTimeMillis() && expires <= c.retainUntil) { "invalid_photo_upload_receipt" }
        return response.getBoolean("removed")
    }

    fun receive(
        c: BrowserDeviceContextState,
        id: String,
        sender: String,
        body: String,
        guard: () -> Unit,
    ) {
        guard()
        val photo = photo(c, id, sender, body)
        val path = path(c, photo)
        // A cached copy skips the GET but is still decrypted and validated.
        val cached = files.exists(photo)
        val wire = if (cached) files.bytes(photo) else transfer("GET", path, null, photo.size, photo)
        guard()
        val plain = photo.decrypt(photoServer, wire)
        // The plaintext is only checked, not kept, and it is zeroed even when validation throws.
        try {
            photo.validatePlain(plain)
        } finally {
            plain.fill(0)
        }
        guard()
        // Saving only after validation keeps an invalid download out of the cache.
        if (!cached) files.save(photo, wire)
        guard()
        // The acknowledgement sends the digest and requires received to be exactly true.
        val response = JSONObject(
            request(
                "POST",
                "$path/received",
                JSONObject().put("sha256", photo.sha256).toString(),
            ),
        )
        guard()
        BrowserDeviceRoster.exact(response, "received")
        check(response["received"] == true)
    }
}
