package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaOffline
import com.welrilio.messenger.network.NetworkConfig
import java.util.UUID

/**
 * Queues a cassette for recipient as a pending message. Returns true or throws. The record under
 * expectedKey must still hold this selection both before the file work and inside the transaction.
 */
internal suspend fun ChatRepository.shareCassetteQueued(
    selection: MusicSelection,
    recipient: String,
    expectedKey: String
): Boolean {
    check(canSynchronize())
    val owner = requireNotNull(socialValue(database, "identity"))
    val shumoteka = Shumoteka.forOwner(applicationContext, owner)
    // The stored record under the key must still point at this selection.
    fun checkSource() {
        check(shumoteka.record(expectedKey)?.entry?.selection == selection)
    }
    checkSource()
    val files = PhotoFiles(applicationContext, owner)
    var reservedFile: Music? = null
    val message = try {
        val stored = selection.music
        // With no local music, the vk body is sent as is and no file is reserved.
        if (stored == null) {
            requireNotNull(selection.vk).body()
        } else {
            // The offline copy is tried first, then the downloaded file. If neither exists, the
            // user is told to download the cassette first.
            var data = ShumotekaOffline.musicBytes(applicationContext, owner, stored)
            if (data == null) {
                if (!files.exists(stored)) {
                    throw IllegalStateException(uiText(
                        R.string.playlist_share_download,
                        "Сначала скачай кассету, затем отправь её в чат."
                    ).toString())
                }
                data = files.bytes(stored)
            }
            val key = NetworkConfig.fromBuild().encryptionServerId
            // Buffers are wiped as soon as they are no longer needed.
            val plain = try {
                stored.decrypt(key, data)
            } finally {
                data.fill(0)
            }
            try {
                stored.validatePlain(plain)
                val (fresh, encrypted) = run {
                    Music.encrypt(
                        key,
                        recipient,
                        owner,
                        plain,
                        stored.durationMs,
                        stored.mime,
                        stored.title,
                        stored.artist
                    )
                }
                // Set before saving, so a failed save or a later failure removes the new file.
                reservedFile = fresh
                try {
                    files.save(fresh, encrypted)
                } finally {
                    encrypted.fill(0)
                }
                fresh.body()
            } finally {
                plain.fill(0)
            }
        }
    } catch (error: Throwable) {
        // Any failure, cancellation included, deletes only the re-encrypted copy. The stored file
        // is left alone.
        reservedFile?.let(files::remove)
        throw error
    }
    try {
        database.writableDatabase.run {
            beginTransaction()
            try {
                // Checked again inside the transaction because the record or identity may have
                // changed while the bytes were re-encrypted.
                checkSource()
                check(canSynchronize() && socialValue(database, "identity") == owner)
                val conversation = socialConversation(database, recipient)
                if (
                    conversation == null ||
                    !conversation.canSend ||
                    conversation.hidden ||
                    conversation.closed ||
                    conversation.locallyDeleted ||
                    hasPendingRightsChange(conversation) ||
                    !protectionRequired(database, recipient) ||
                    socialValue(database, "e2ee-scope:$recipient") == null
                ) {
                    throw IllegalStateException(uiText(
                        R.string.copy_caffc158306a,
                        "Дождись настройки защиты выбранного чата",
                    ).toString())
                }
                // Only messages carrying a new file need media support. A vk body does not.
                check(reservedFile == null || socialValue(database, "media-supported") == "1")
                // The message reuses the id of the new file so the two stay linked.
                val id = reservedFile?.messageId ?: UUID.randomUUID().toString()
                check(
                    insertWithDeliveryPolicy(
                        database,
                        Message(
                            id,
                            message,
                            System.currentTimeMillis(),
                            MessageStatus.PENDING,
                            owner,
                            recipient = recipient,
                            sequence = sendRevision(conversation)
                        ),
                        conversation.isSelf
                    )
                )
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    } catch (error: Throwable) {
        // A rolled-back or refused insert also removes the reserved file, so no orphan copy is
        // left behind.
        reservedFile?.let(files::remove)
        throw error
    }
    return true
}
