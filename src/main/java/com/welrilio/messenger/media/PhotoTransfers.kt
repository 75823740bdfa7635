/*
 * Uploads and downloads encrypted message attachments, including playlists whose child audio items
 * travel as separate media objects, for one owner on one server. `upload` sends local ciphertext
 * and records when the server copy expires. `receive` first flushes queued discard
 * acknowledgements and revocations, then works through the conversation's media work queue: it
 * downloads, decrypts, validates, saves and acknowledges each item. Progress and status text go to
 * process-wide state flows in the companion, keyed by attachment id. Almost every step re-checks
 * that `currentDeviceId()` still equals `owner`, and a mismatch ends the work as a cancellation.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeliveryTiming
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.TransportException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The `binary` and `request` parameters default to the transport and can be replaced, for example
 * with test doubles. `currentDeviceId` is read again after each long step, so a switch of active
 * account between steps is detected.
 */
internal class PhotoTransfers(
    private val database: MessageDatabase,
    private val transport: HttpMessageTransport,
    private val owner: String,
    private val server: String,
    private val currentDeviceId: () -> String? = { owner },
    private val binary: (String, String, ByteArray?, (Int) -> Unit) -> ByteArray = { method, path, body, progress ->
        transport.binary(method, path, body, progress)
    },
    private val request: (String, String, String?) -> String = { method, path, body ->
        transport.request(method, path, body)
    }
) {
    // Local encrypted storage is scoped by owner and server, so files from different accounts stay
    // apart.
    private val files = PhotoFiles(database.applicationContext, owner, server)

    // Messages without a protected attachment are ignored. Only the owner's own attachments may be
    // uploaded, and only while the owner is the active account.
    fun upload(message: Message, contextId: String) {
        val attachment = ProtectedAttachment.from(message) ?: return
        check(attachment.sender == owner && currentDeviceId() == owner)
        // Playlist children are uploaded before the playlist itself. An exception from any child
        // stops the loop, and the playlist is then not uploaded in that call.
        if (attachment is PlaylistAttachment) {
            val playlistFiles = PlaylistFiles(database.applicationContext, owner, server)
            val children = playlistFiles.children(attachment)
            children.forEachIndexed { index, child ->
                uploadOne(child, contextId)
                // Progress counts finished children. With 3 children, the first one finished gives
                // 1*100/3 = 33.
                updateProgress(
                    attachment.id,
                    uiText(R.string.playlist_transfer_audio, "Кассеты: {0} из {1}", index + 1, children.size),
                    (index + 1) * 100 / children.size
                )
            }
        }
        // Sends one attachment's stored ciphertext. The result is cached under a key that holds
        // the expiry time and one that holds the context.
        uploadOne(attachment, contextId)
    }

    private fun uploadOne(photo: ProtectedAttachment, contextId: String) {
        check(photo.sender == owner && currentDeviceId() == owner)
        // Non-retryable, so callers stop retrying.
        if (socialValue(database, "media-supported") != "1") {
            throw TransportException(
                uiText(R.string.copy_f1909ca724d9, "Сервер пока не принимает вложение"),
                retryable = false
            )
        }
        // The value stored here is the server-reported expiry in epoch milliseconds.
        val uploadedKey = "media-uploaded:${photo.id}"
        // An earlier upload is reused only while it has not expired and was made for the same
        // `contextId`. Otherwise the caller must start a new send.
        socialValue(database, uploadedKey)?.let { uploadedUntil ->
            if (uploadedUntil.toLong() <= System.currentTimeMillis() ||
                socialValue(database, "media-context:${photo.id}") != contextId
            ) {
                throw TransportException(
                    uiText(R.string.copy_77a237b0123a, "Вложение нужно отправить заново"),
                    retryable = false,
                    errorCode = "media_renew_required"
                )
            }
            // The upload is still valid, so nothing is sent again.
            return
        }
        // A label without a percent clears any old percentage and shows only the text.
        update(photo.id, uiText(R.string.copy_5b7842464c47, "Отправляем вложение…"))
        try {
            val bytes = files.bytes(photo)
            // The bytes read from disk must match the digest recorded in the attachment. A
            // mismatch fails `check`, and the catch below reports it as local media that cannot be
            // read.
            check(Photo.digest(bytes) == photo.sha256)
            val response = JSONObject(
                binary(
                    "PUT",
                    "/v2/media/${photo.id}?conversationId=${photo.conversationId}&contextId=$contextId",
                    bytes
                ) { percent ->
                    updateProgress(
                        photo.id,
                        uiText(R.string.copy_c0d350c35d24, "Отправляем вложение · {0}%", percent),
                        percent
                    )
                }.toString(Charsets.UTF_8)
            )
            // The account may have changed during the network call. The catch below turns this
            // failure into a cancellation.
            check(currentDeviceId() == owner)
            // A server expiry that has already passed makes the fresh upload unusable, so the send
            // must start over.
            if (response.getLong("expiresAt") <= System.currentTimeMillis()) {
                throw TransportException(
                    uiText(R.string.copy_40cd1b2e2e8a, "Срок хранения вложение истёк. Повтори отправку"),
                    retryable = false,
                    errorCode = "media_renew_required"
                )
            }
            // Expiry and context are written together inside the owner's social identity scope,
            // and the early-return check above reads both.
            forSocialIdentity(database, owner) {
                putSocialValue(database, uploadedKey, response.getLong("expiresAt").toString())
                putSocialValue(database, "media-context:${photo.id}", contextId)
            }
            update(photo.id, null)
        } catch (error: Exception) {
            // An account switch takes priority over every other error, so stale work is cancelled
            // instead of reported.
            if (currentDeviceId() != owner) throw CancellationException("Account changed", error)
            update(photo.id, uiText(R.string.copy_778dc4f6fc9f, "Вложение ждёт отправки"))
            // Cancellations and transport errors keep their own retry flags. Any other failure,
            // such as the digest `check` or a file read, becomes non-retryable.
            if (error is CancellationException || error is TransportException) throw error
            throw TransportException(
                uiText(
                    R.string.copy_b9389457c3b9,
                    "Не удалось прочитать вложение. Выбери его ещё раз"
                ),
                retryable = false,
                errorCode = "media_local_unavailable",
                cause = error
            )
        }
    }

    // Convenience overload with a checkpoint that does nothing.
    suspend fun receive(conversation: String): Boolean = receive(conversation) {}

    // Returns false when the server does not support media. Otherwise it returns whether unblocked
    // work remains for the conversation. A deferred transport failure is thrown instead, but only
    // after all eligible items have been tried.
    suspend fun receive(
        conversation: String,
        checkpoint: suspend () -> Unit
    ): Boolean {
        if (socialValue(database, "media-supported") != "1") return false
        check(currentDeviceId() == owner)
        // Holds the latest retryable failure, so that one bad item does not stop the others from
        // being handled.
        var deferredTransportFailure: TransportException? = null
        try {
            drainDiscarded(checkpoint)
        } catch (error: TransportException) {
            // Authentication and device revocation errors end the pass at once. Other discard
            // errors wait until the queue has been processed.
            if (error.authenticationRequired || error.errorCode == "device_revoked") throw error
            deferredTransportFailure = error
        }
        // Counts the download attempts in this pass. The check below allows four and stops at the
        // fifth item that would need one.
        var attempts = 0
        database.readMediaWork(conversation, blocked = false).forEach { item ->
            currentCoroutineContext().ensureActive()
            checkpoint()
            check(currentDeviceId() == owner)
            // The item may have been removed or changed since the queue was read. It is then
            // skipped without being finished.
            val message = database.readOrdinaryMediaWorkItem(conversation, item.clientId)
                ?: return@forEach
            // Messages whose local protection failed are moved to the blocked queue instead of
            // being downloaded.
            if (message.localProtectionFailed) {
                database.blockUnreadableMedia(message.clientId)
                return@forEach
            }
            // For messages deleted for everyone, the local copies are dropped and each attachment
            // is marked "discarded". A message that was already marked is only finished.
            if (message.deletedForEveryone) {
                database.storedMessage(message.clientId, conversation)?.let { holder ->
                    ProtectedAttachment.from(holder)?.let { attachment ->
                        if (socialValue(database, "media-received:${attachment.id}") != "discarded") {
                            val attachments = buildList {
                                // Playlist children are listed only while the playlist file
                                // exists. A failure to list them falls back to the playlist alone.
                                if (attachment is PlaylistAttachment && files.exists(attachment)) {
                                    runCatching {
                                        PlaylistFiles(
                                            database.applicationContext,
                                            owner,
                                            server
                                        ).children(attachment)
                                    }.getOrDefault(emptyList()).let(::addAll)
                                }
                                add(attachment)
                            }
                            // The children are collected before this removal, because listing them
                            // depends on the playlist file still existing.
                            files.remove(attachment)
                            attachments.forEach { item ->
                                putSocialValue(database, "media-received:${item.id}", "discarded")
                                // Received media from others gets an "ack" entry, which
                                // `drainDiscarded` later turns into a received POST to the server.
                                if (!message.isOwn) {
                                    putSocialValue(database, "media-discard:${item.id}", "ack")
                                }
                            }
                        }
                    }
                }
                database.finishMediaWork(message.clientId)
                return@forEach
            }
            val attachment = ProtectedAttachment.from(message)
            // Own messages are never downloaded. A sent view-once attachment that has a server
            // sequence has its local file removed.
            if (attachment == null || message.isOwn) {
                if (attachment?.viewOnce == true && message.serverSequence != null) {
                    files.remove(attachment)
                }
                database.finishMediaWork(message.clientId)
                return@forEach
            }
            // Media that was already consumed is treated like a discard: it is marked, queued for
            // acknowledgement and finished.
            if (files.consumed(attachment)) {
                putSocialValue(database, "media-received:${attachment.id}", "discarded")
                putSocialValue(database, "media-discard:${attachment.id}", "ack")
                database.finishMediaWork(message.clientId)
                return@forEach
            }
            // Receipt values written by this class are "saved", "discarded", "unavailable" and
            // "invalid".
            val receiptKey = "media-received:${attachment.id}"
            val receipt = socialValue(database, receiptKey)
            // The two terminal failure receipts restore their user-facing message on every pass.
            if (receipt == "unavailable") {
                update(
                    attachment.id,
                    uiText(R.string.copy_9eb6f95b428f, "Вложение уже удалено с сервера. Попроси отправить его ещё раз")
                )
            }
            if (receipt == "invalid") {
                update(attachment.id, uiText(R.string.copy_31f251634418, "Не удалось проверить вложение. Попроси отправить его ещё раз"))
            }
            // Any recorded receipt means this attachment needs no more transfer, so the work item
            // is closed.
            if (socialValue(database, receiptKey) != null) {
                database.finishMediaWork(message.clientId)
                return@forEach
            }
            // Once four items have been tried, the pass stops early. A deferred failure is still
            // thrown first, so it is not lost.
            if (attempts++ >= 4) {
                deferredTransportFailure?.let { throw it }
                return database.hasMediaWork(conversation, false)
            }
            // Marked as attempted before the network work starts. The item stays queued unless a
            // later branch finishes it.
            database.attemptedMediaWork(message.clientId)
            update(attachment.id, uiText(R.string.copy_794ae5626be0, "Получаем вложение…"))
            try {
                // A ciphertext saved by an earlier pass is reused instead of downloaded again.
                val alreadyDownloaded = files.exists(attachment)
                val ciphertext = if (alreadyDownloaded) files.bytes(attachment)
                else {
                    // `begin`/`end` always pair up in `finally`. Local history is recorded only
                    // when capture is enabled, as whole milliseconds. For example, 2,500,000 ns
                    // becomes 2 ms through integer division.
                    val downloadStarted = DeliveryTiming.begin()
                    val downloadClock =
                        if (DeliveryTiming.capturesLocally("media_download")) System.nanoTime() else null
                    try {
                        binary("GET", "/v2/media/${attachment.id}", null) { percent ->
                            updateProgress(
                                attachment.id,
                                uiText(R.string.copy_794ae5626be0, "Получаем вложение…"),
                                percent
                            )
                        }
                    } finally {
                        DeliveryTiming.end("media_download", downloadStarted)
                        if (downloadClock != null) {
                            DeliveryTiming.history("media_download", (System.nanoTime() - downloadClock) / 1_000_000L)
                        }
                    }
                }
                val decryptStarted = DeliveryTiming.begin()
                val decryptClock =
                    if (DeliveryTiming.capturesLocally("media_decrypt")) System.nanoTime() else null
                // Decryption and validation run on every pass, even for a cached file, before
                // anything is saved or acknowledged.
                val plain = try {
                    attachment.decrypt(server, ciphertext)
                } finally {
                    DeliveryTiming.end("media_decrypt", decryptStarted)
                    if (decryptClock != null) {
                        DeliveryTiming.history("media_decrypt", (System.nanoTime() - decryptClock) / 1_000_000L)
                    }
                }
                try {
                    val validateStarted = DeliveryTiming.begin()
                    val validateClock =
                        if (DeliveryTiming.capturesLocally("media_validate")) System.nanoTime() else null
                    try {
                        attachment.validatePlain(plain)
                    } finally {
                        DeliveryTiming.end("media_validate", validateStarted)
                        if (validateClock != null) {
                            DeliveryTiming.history("media_validate", (System.nanoTime() - validateClock) / 1_000_000L)
                        }
                    }
                } finally {
                    // The decrypted bytes are only validated, not kept, and are zeroed whether
                    // validation passes or throws.
                    plain.fill(0)
                }
                check(currentDeviceId() == owner)
                // Ciphertext is written only after it has decrypted and validated, and only when
                // it was not already on disk.
                if (!alreadyDownloaded) {
                    val saveStarted = DeliveryTiming.begin()
                    val saveClock =
                        if (DeliveryTiming.capturesLocally("media_save")) System.nanoTime() else null
                    try {
                        files.save(attachment, ciphertext)
                    } finally {
                        DeliveryTiming.end("media_save", saveStarted)
                        if (saveClock != null) {
                            DeliveryTiming.history("media_save", (System.nanoTime() - saveClock) / 1_000_000L)
                        }
                    }
                }
                // A playlist is acknowledged only after all of its children have been received. A
                // false result means the message changed, so the item is left unfinished for a
                // later pass.
                if (attachment is PlaylistAttachment &&
                    !receivePlaylistAudio(message, attachment, checkpoint)
                ) {
                    return@forEach
                }
                check(currentDeviceId() == owner)
                val ackStarted = DeliveryTiming.begin()
                val ackClock =
                    if (DeliveryTiming.capturesLocally("media_ack")) System.nanoTime() else null
                try {
                    // The server learns of receipt only after the data has been saved locally.
                    request("POST", "/v2/media/${attachment.id}/received", "{}")
                } finally {
                    DeliveryTiming.end("media_ack", ackStarted)
                    if (ackClock != null) {
                        DeliveryTiming.history("media_ack", (System.nanoTime() - ackClock) / 1_000_000L)
                    }
                }
                putSocialValue(database, receiptKey, "saved")
                database.finishMediaWork(message.clientId)
                update(attachment.id, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: TransportException) {
                // An account switch during a transfer cancels the pass instead of recording a
                // receipt.
                if (currentDeviceId() != owner) {
                    throw CancellationException("Account changed", error)
                }
                if (error.authenticationRequired || error.errorCode == "device_revoked") throw error
                // A retryable failure leaves the work item queued, so a later pass tries it again.
                // A non-retryable failure records "unavailable" and closes the item.
                if (error.retryable) {
                    update(attachment.id, uiText(R.string.copy_41745758ec2a, "Загрузка продолжится при восстановлении связи"))
                    deferredTransportFailure = error
                } else {
                    putSocialValue(database, receiptKey, "unavailable")
                    database.finishMediaWork(message.clientId)
                    update(attachment.id, uiText(R.string.copy_9eb6f95b428f, "Вложение уже удалено с сервера. Попроси отправить его ещё раз"))
                }
            } catch (error: IOException) {
                // Local storage errors are retryable. They are deferred as a transport failure
                // with their own error code, and the work item stays open.
                if (currentDeviceId() != owner) throw CancellationException("Account changed", error)
                update(attachment.id, uiText(R.string.copy_d01c3e3ca16b, "Не хватает места или файл недоступен. Освободи память и открой чат"))
                deferredTransportFailure = TransportException(
                    "Photo local storage unavailable",
                    retryable = true,
                    errorCode = "media_local_storage_unavailable",
                    cause = error
                )
            } catch (error: Exception) {
                // Any other failure, such as a decryption or validation error, marks the
                // attachment "invalid" so it is not retried.
                if (currentDeviceId() != owner) throw CancellationException("Account changed", error)
                putSocialValue(database, receiptKey, "invalid")
                database.finishMediaWork(message.clientId)
                update(attachment.id, uiText(R.string.copy_31f251634418, "Не удалось проверить вложение. Попроси отправить его ещё раз"))
            }
        }
        // Thrown only after the loop, so items after a failed one were still tried in this pass.
        deferredTransportFailure?.let { throw it }
        return database.hasMediaWork(conversation, false)
    }

    // Receives each child of a playlist in order. Returns false as soon as the playlist message is
    // gone or carries a different attachment, and true once every child has been handled.
    private suspend fun receivePlaylistAudio(
        message: Message,
        playlist: PlaylistAttachment,
        checkpoint: suspend () -> Unit
    ): Boolean {
        val playlistFiles = PlaylistFiles(database.applicationContext, owner, server)
        // The children are read once at the start. Each one is skipped if the user removed its
        // download, or if it is already saved and its file still exists.
        val children = playlistFiles.children(playlist)
        children.forEachIndexed { index, child ->
            currentCoroutineContext().ensureActive()
            checkpoint()
            check(currentDeviceId() == owner)
            val current = database.readOrdinaryMediaWorkItem(message.conversationId, message.clientId)
            if (current == null || ProtectedAttachment.from(current) != playlist) return false
            if (files.downloadRemoved(child) ||
                (socialValue(database, "media-received:${child.id}") == "saved" && files.exists(child))
            ) {
                return@forEachIndexed
            }
            // Overall percent blends the child index with the child's own progress. For example,
            // with 3 children, index 1 at 50% gives (100 + 50) / 3 = 50.
            val encrypted = if (files.exists(child)) files.bytes(child)
            else binary("GET", "/v2/media/${child.id}", null) { percent ->
                updateProgress(
                    playlist.id,
                    uiText(R.string.playlist_transfer_audio, "Кассеты: {0} из {1}", index + 1, children.size),
                    (index * 100 + percent) / children.size
                )
            }
            // Each child is decrypted and validated before it is saved. The ciphertext buffer is
            // zeroed afterwards in every case, including early returns.
            try {
                val decrypted = child.decrypt(server, encrypted)
                try {
                    child.validatePlain(decrypted)
                } finally {
                    decrypted.fill(0)
                }
                check(currentDeviceId() == owner)
                // Сообщение могли изменить или удалить, пока шла загрузка.
                val stillCurrent = database.readOrdinaryMediaWorkItem(
                    message.conversationId,
                    message.clientId
                )
                if (stillCurrent == null || ProtectedAttachment.from(stillCurrent) != playlist) {
                    return false
                }
                // The user may have removed the child's download while it was being fetched. In
                // that case the bytes are not written.
                if (!files.downloadRemoved(child)) files.save(child, encrypted)
            } finally {
                encrypted.fill(0)
            }
            // Acknowledged only after the save. The "saved" receipt is written after a final
            // account check.
            request("POST", "/v2/media/${child.id}/received", "{}")
            check(currentDeviceId() == owner)
            putSocialValue(database, "media-received:${child.id}", "saved")
            updateProgress(
                playlist.id,
                uiText(R.string.playlist_transfer_audio, "Кассеты: {0} из {1}", index + 1, children.size),
                (index + 1) * 100 / children.size
            )
        }
        return true
    }

    // Queues server revocation for a sent attachment and, when the playlist file exists, for its
    // children. Afterwards the local copy is removed.
    fun queueSentDeletion(original: Message) {
        val attachment = ProtectedAttachment.from(original) ?: return
        check(attachment.sender == owner && currentDeviceId() == owner)
        val attachments = buildList {
            if (attachment is PlaylistAttachment && files.exists(attachment)) {
                addAll(
                    PlaylistFiles(database.applicationContext, owner, server).children(attachment)
                )
            }
            add(attachment)
        }
        // Revoke entries are written under the owner's social identity scope. `drainDiscarded`
        // later sends a DELETE for each one.
        forSocialIdentity(database, owner) {
            attachments.forEach { item ->
                putSocialValue(database, "media-discard:${item.id}", "revoke")
            }
        }
        files.remove(attachment)
    }

    // Handles at most 20 queued discard entries per call. Each entry is deleted only after its
    // server request succeeds, or after the server reports it as not found or gone.
    private suspend fun drainDiscarded(checkpoint: suspend () -> Unit) {
        val pending = database.readableDatabase.rawQuery(
            "SELECT key, value FROM social_metadata WHERE key LIKE 'media-discard:%' LIMIT 20",
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1))
            }
        }
        // The checkpoint may suspend, so each entry's value is read again before it is sent. A
        // changed value is skipped and kept for its own pass.
        pending.forEach { (key, acknowledgementKind) ->
            checkpoint()
            check(currentDeviceId() == owner)
            if (socialValue(database, key) != acknowledgementKind) return@forEach
            val id = key.removePrefix("media-discard:")
            // The id must be a UUID in canonical text form before it is placed in a request path.
            check(currentDeviceId() == owner && UUID.fromString(id).toString() == id)
            try {
                // "revoke" deletes the server copy. Any other kind is sent as a received
                // acknowledgement.
                if (acknowledgementKind == "revoke") request("DELETE", "/v2/media/$id", null)
                else request("POST", "/v2/media/$id/received", "{}")
            } catch (error: TransportException) {
                // 404 and 410 mean the server copy is already gone, so the entry is treated as
                // done. Other errors leave it queued and reach the caller.
                if (error.httpStatus != 404 && error.httpStatus != 410) throw error
            }
            // The delete matches both key and value, so an entry rewritten with a different kind
            // in the meantime survives.
            database.writableDatabase.delete(
                "social_metadata",
                "key = ? AND value = ?",
                arrayOf(key, acknowledgementKind)
            )
        }
    }

    // Progress state is shared by every instance in the process, so screens can watch it no matter
    // which `PhotoTransfers` does the work.
    companion object {
        /**
         * Maps attachment id to status label. The percentages below are kept separately, and only
         * while a label is shown.
         */
        private val progress = MutableStateFlow<Map<String, String>>(emptyMap())
        val state = progress.asStateFlow()
        private val percentages = MutableStateFlow<Map<String, Int>>(emptyMap())
        val percentState = percentages.asStateFlow()

        /**
         * Synchronized, so concurrent updates do not lose each other's entries when the maps are
         * copied and replaced.
         */
        @Synchronized
        fun updateProgress(id: String, label: String?, percent: Int? = null) {
            val nextPercentages = percentages.value.toMutableMap()
            // A null percent or label clears the percentage. Values are clamped, so 130 is stored
            // as 100.
            if (percent == null || label == null) nextPercentages.remove(id)
            else nextPercentages[id] = percent.coerceIn(0, 100)
            // `toMutableMap` keeps insertion order, so the first key is the oldest one inserted.
            while (nextPercentages.size > 200) {
                // Ограничиваем размер карты прогресса.
                nextPercentages.remove(nextPercentages.keys.first())
            }
            percentages.value = nextPercentages
            val next = progress.value.toMutableMap()
            // A null label removes the entry, which hides the status for that attachment.
            if (label == null) next.remove(id) else next[id] = label
            while (next.size > 200) next.remove(next.keys.first())
            progress.value = next
        }

        /**
         * Shows or clears a status label without a percentage.
         */
        @Synchronized
        private fun update(id: String, label: String?) {
            updateProgress(id, label, null)
        }
    }
}
