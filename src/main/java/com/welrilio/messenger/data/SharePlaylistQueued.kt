package com.welrilio.messenger.data

import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PlaylistFiles
import com.welrilio.messenger.media.PlaylistManifest
import com.welrilio.messenger.media.Shumoteka

/**
 * selected pairs the owner with the playlist snapshot expected for id. Returns true or throws.
 */
internal suspend fun ChatRepository.sharePlaylistQueued(
    selected: Pair<String, PlaylistManifest>,
    id: String,
    recipient: String,
): Boolean = selected.run {
    val owner = first
    val expected = second
    val shumoteka = Shumoteka.forOwner(applicationContext, owner)
    // Checked before the file is prepared so that no file is written for a share that would fail
    // anyway.
    check(
        canSynchronize() &&
            socialValue(database, "identity") == owner &&
            shumoteka.playlistSnapshot(id) == expected
    ) { "Check failed." }
    val files = PhotoFiles(applicationContext, owner)
    val file = PlaylistFiles(applicationContext, owner).prepare(expected, recipient)
    // If the database cannot be opened, the prepared file is removed before rethrowing.
    val writableDatabase = runCatching { database.writableDatabase }
        .onFailure { files.remove(file) }
        .getOrThrow()
    runCatching {
        writableDatabase.beginTransaction()
        try {
            check(canSynchronize()) { "Check failed." }
            check(socialValue(database, "identity") == owner) { "Check failed." }
            // Checked again because the snapshot may have changed while the file was prepared.
            check(shumoteka.playlistSnapshot(id) == expected) { "Check failed." }
            val conversation = socialConversation(database, recipient)
            check(conversation != null) { "Check failed." }
            check(conversation.canSend) { "Check failed." }
            // Unlike cassettes, playlists are never queued to the self chat.
            check(!conversation.isSelf) { "Check failed." }
            check(!conversation.hidden) { "Check failed." }
            check(!conversation.closed) { "Check failed." }
            check(!conversation.locallyDeleted) { "Check failed." }
            check(!hasPendingRightsChange(conversation)) { "Check failed." }
            check(protectionRequired(database, recipient)) { "Check failed." }
            check(socialValue(database, "e2ee-scope:$recipient") != null) { "Check failed." }
            check(socialValue(database, "media-supported") == "1") { "Check failed." }
            check(
                insertWithDeliveryPolicy(
                    database,
                    Message(
                        file.messageId,
                        file.body(),
                        System.currentTimeMillis(),
                        MessageStatus.PENDING,
                        owner,
                        recipient = recipient,
                        sequence = sendRevision(conversation),
                    ),
                    conversation.isSelf,
                )
            ) { "Check failed." }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }.onFailure {
        // A failed check, a refused insert or a failed commit all remove the prepared file.
        files.remove(file)
        throw it
    }
    true
}
