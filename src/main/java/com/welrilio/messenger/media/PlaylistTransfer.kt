/*
 * Moves playlists between the library and outside sources: writing one to a document URI as an
 * archive, reading such an archive back in, and previewing or adding a playlist received as a
 * message attachment. Every operation re-checks along the way that the library is still current,
 * and attachment work also checks that the message still carries the attachment, so a change
 * midway aborts it. Archive imports and received additions run one at a time under a shared mutex
 * and cannot be cancelled once started. Audio they store is written under
 * PendingEnrollment.commitLock and deleted again on failure or when left unreferenced.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.AtomicFile
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PendingEnrollment
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object PlaylistTransfer {
    /**
     * Held by importArchive and addReceived, so their audio writes and playlist installs never
     * interleave.
     */
    private val imports = Mutex()

    /**
     * Builds a name-based UUID from a fixed prefix plus the fingerprint, so the same fingerprint
     * always gives the same id; addReceived relies on this to spot an attachment already added via
     * hasPlaylist.
     */
    fun importedId(fingerprint: String): String =
        UUID.nameUUIDFromBytes(("shumim-playlist-import-v1:$fingerprint")
            .toByteArray(Charsets.UTF_8)).toString()

    suspend fun previewReceived(
        context: Context,
        library: Shumoteka,
        attachment: PlaylistAttachment
    ): PlaylistManifest = withContext(Dispatchers.IO) {
        MessageDatabase(context, library.owner).use { messages ->
            checkAttachment(library, messages, attachment)
            val manifest = PlaylistFiles(context, library.owner).read(attachment)
            checkAttachment(library, messages, attachment)
            manifest
        }
    }

    suspend fun export(
        context: Context,
        library: Shumoteka,
        id: String,
        uri: Uri
    ) {
        withContext(Dispatchers.IO) {
            try {
                library.checkCurrent()
                val manifest = library.playlistSnapshot(id)
                val files = PlaylistFiles(context, library.owner)
                // The index is built from one snapshot; audio for each track is fetched lazily
                // inside the write callback below.
                val index = PlaylistArchive.index(manifest, files::audio)
                // Mode "wt" truncates the target, so earlier contents of the document are
                // overwritten.
                requireNotNull(context.contentResolver.openOutputStream(uri, "wt"))
                    .use { output ->
                        PlaylistArchive.write(output, index) { index ->
                            val track = index.toInt()
                            library.checkCurrent()
                            // Each track read confirms the playlist still equals the indexed
                            // snapshot, so an edit during export aborts rather than mixing two
                            // versions.
                            check(library.playlistSnapshot(id) == manifest)
                            files.audio(requireNotNull(manifest.tracks[track].music))
                        }
                    }
                library.checkCurrent()
                // A final check after the stream is closed catches edits made while the last track
                // was written.
                check(library.playlistSnapshot(id) == manifest)
            } catch (e: Exception) {
                // Drop the partially written document.
                runCatching {
                    DocumentsContract
                        .deleteDocument(context.contentResolver, uri)
                }
                throw e
            }
        }
    }

    suspend fun importArchive(
        context: Context,
        library: Shumoteka,
        uri: Uri
    ): String = imports.withLock {
        // NonCancellable keeps cancellation from skipping the cleanup of stored audio below.
        withContext(Dispatchers.IO + NonCancellable) {
            library.checkCurrent()
            val encryptionId = NetworkConfig.fromBuild().encryptionServerId
            val created = mutableListOf<Music>()
            val imported = try {
                val (index, tracks) = requireNotNull(context.contentResolver.openInputStream(uri))
                    .use { input ->
                        PlaylistArchive.read(input) { audio, bytes ->
                            library.checkCurrent()
                            // Each track gets a fresh random UUID, so the same audio imported
                            // twice is stored as separate music.
                            val (music, sealed) = Music.encrypt(
                                encryptionId,
                                UUID.randomUUID().toString(),
                                library.owner,
                                bytes,
                                audio.duration,
                                audio.mime,
                                audio.title,
                                audio.artist
                            )
                            try {
                                music.validatePlain(bytes)
                                synchronized(PendingEnrollment.commitLock) {
                                    library.checkCurrent()
                                    // Added to created before saving, so a save that fails partway
                                    // is still covered by the cleanup.
                                    created.add(music)
                                    library.storage.saveAttachment(music, sealed)
                                }
                            } finally {
                                // The sealed bytes are zeroed whether or not validation or the
                                // save succeeded.
                                sealed.fill(0)
                            }
                            MusicSelection(music)
                        }
                    }
                val id = importedId(index.fingerprint)
                val manifest = PlaylistManifest(index.name, tracks)
                // Only tracks with music contribute keys; tracks without music are left out of the
                // registered set.
                val registeredKeys = tracks
                    .filter { it.music != null }
                    .mapTo(hashSetOf()) { it.key }
                library.installPlaylist(id, manifest, registeredKeys)
                id
            } catch (e: Throwable) {
                // On any failure, every file stored so far in this import is deleted.
                created.forEach { music ->
                    val key = MusicSelection(music).key
                    AtomicFile(library.storage.attachment(music)).delete()
                }
                throw e
            }
            // Remove stored audio that no record ended up referencing.
            created.forEach { music ->
                val key = MusicSelection(music).key
                // After a successful install, a file is deleted only while the library is current
                // and no record exists for its key.
                if (library.current() && library.record(key) == null) {
                    AtomicFile(library.storage.attachment(music)).delete()
                }
            }
            imported
        }
    }

    suspend fun addReceived(
        context: Context,
        library: Shumoteka,
        attachment: PlaylistAttachment
    ): String = imports.withLock {
        withContext(Dispatchers.IO + NonCancellable) {
            // The id comes from the attachment hash, so receiving the same attachment again yields
            // the same id.
            val id = importedId(attachment.sha256)
            val photos = PhotoFiles(context, library.owner)
            val files = PlaylistFiles(context, library.owner)
            val created = mutableListOf<Music>()
            val registeredKeys = hashSetOf<String>()
            var installed = false
            MessageDatabase(context, library.owner).use { messages ->
                try {
                    checkAttachment(library, messages, attachment)
                    // If the playlist already exists nothing is copied or installed, yet the same
                    // id is still returned.
                    if (!library.hasPlaylist(id)) {
                        val manifest = files.read(attachment)
                        val audio = manifest.tracks.mapNotNull { it.music }
                        audio.forEach { music ->
                            checkAttachment(library, messages, attachment)
                            val key = MusicSelection(music).key
                            // Audio is copied only when no record has this key yet and its bytes
                            // exist in the photo store.
                            if (library.record(key) == null && photos.exists(music)) {
                                val bytes = photos.bytes(music)
                                try {
                                    synchronized(PendingEnrollment.commitLock) {
                                        checkAttachment(library, messages, attachment)
                                        created.add(music)
                                        library.storage.saveAttachment(music, bytes)
                                        registeredKeys.add(key)
                                    }
                                } finally {
                                    // The copied bytes are zeroed even when the save throws.
                                    bytes.fill(0)
                                }
                            }
                        }
                        // The callback lets installPlaylist re-check the attachment at its own
                        // point of commit.
                        library.installPlaylist(id, manifest, registeredKeys) {
                            checkAttachment(library, messages, attachment)
                        }
                        // Set only once installPlaylist returns, so any earlier exception leaves
                        // it false and triggers the cleanup.
                        installed = true
                    }
                } finally {
                    // Remove stored audio that no record ended up referencing.
                    if (!installed) {
                        created.forEach { music ->
                            val key = MusicSelection(music).key
                            if (library.current() && library.record(key) == null) {
                                AtomicFile(library.storage.attachment(music)).delete()
                            }
                        }
                    }
                }
            }
            id
        }
    }

    // Fails unless the library is still current and the message still carries this attachment.
    private fun checkAttachment(
        library: Shumoteka,
        messages: MessageDatabase,
        attachment: PlaylistAttachment
    ) {
        library.checkCurrent()
        // singleOrNull gives null when the lookup returns no message or more than one.
        val message = messages.readSelectedMessages(
            attachment.conversationId,
            setOf(attachment.messageId)
        ).singleOrNull()
        // The message's attachment must equal the given one, so an edited message fails the check
        // too.
        check(message != null && ProtectedAttachment.from(message) == attachment)
    }
}
