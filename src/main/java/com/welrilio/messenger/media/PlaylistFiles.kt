/*
 * Reads, decrypts and prepares playlist attachments and their music tracks for one owner and one
 * encryption server, with encrypted bytes kept in a PhotoFiles store. Each public operation calls
 * current() before it starts and again before it returns or saves, so a change of device identity
 * or a logout stops the work. Decrypted and encrypted buffers are zeroed in finally blocks once
 * used. The one exception is audio(), which hands its plaintext to the caller, and the caller must
 * zero it. prepare() encrypts each music track and then the parent playlist, and removes every
 * saved attachment again if any step throws.
 */
package com.welrilio.messenger.media

import android.content.Context
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PendingEnrollment
import java.util.UUID

class PlaylistFiles(
    private val context: Context,
    private val owner: String,
    private val server: String = NetworkConfig.fromBuild().encryptionServerId
) {
    /**
     * Encrypted attachment bytes are read from, saved to and removed from this store.
     */
    private val files = PhotoFiles(context, owner, server)

    /**
     * Throws IllegalStateException unless the device identity still matches owner and no logout is
     * in progress.
     */
    fun current() {
        check(
            DeviceIdentity(context).id == owner &&
                !AccountStorage.loggingOut(context)
        )
    }

    fun read(attachment: PlaylistAttachment): PlaylistManifest {
        current()
        val encrypted = files.bytes(attachment)
        val plain = try {
            attachment.decrypt(server, encrypted)
        } finally {
            encrypted.fill(0)
        }
        return try {
            // The second check keeps a parsed manifest from being returned after the account
            // changed during decryption.
            attachment.manifest(plain).also { current() }
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Returns the decrypted audio, which the caller must zero; it is zeroed here only when
     * validation or the identity check fails.
     */
    fun audio(music: Music): ByteArray {
        current()
        val encrypted = ShumotekaOffline.musicBytes(context, owner, music)
            ?: (music as ProtectedAttachment).takeIf(files::exists)?.let(files::bytes)
            ?: throw MusicImportException(
                uiText(
                    R.string.playlist_share_download,
                    "Сначала скачай кассету, затем отправь её в чат."
                )
            )
        val plain = try {
            music.decrypt(server, encrypted)
        } finally {
            encrypted.fill(0)
        }
        return try {
            music.validatePlain(plain)
            current()
            plain
        } catch (problem: Exception) {
            plain.fill(0)
            throw problem
        }
    }

    fun prepare(manifest: PlaylistManifest, chat: String): PlaylistAttachment {
        manifest.validate()
        current()
        val encodedManifest = manifest.encode()
        val requestedBytes = try {
            encodedManifest.size.toLong() +
                16L +
                manifest.tracks.sumOf { it.music?.size?.toLong() ?: 0L }
        } finally {
            encodedManifest.fill(0)
        }
        // The limit is 80 × 1024 × 1024 bytes. For example, a 2,000-byte manifest plus 16 plus two
        // 40 MiB tracks gives 83,888,096, which is rejected.
        if (requestedBytes > 83_886_080L) {
            throw MusicImportException(
                uiText(
                    R.string.playlist_chat_too_large,
                    "Для отправки в чат аудиофайлы плейлиста должны занимать не больше 80 МБ. Раздели подборку или сохрани её в файл."
                )
            )
        }
        // The same random id is passed as the message of every track and of the parent, so they
        // are tied together.
        val playlistId = UUID.randomUUID().toString()
        val created = mutableListOf<ProtectedAttachment>()
        try {
            val encryptedTracks = manifest.tracks.map { selection ->
                val music = selection.music ?: return@map selection
                val audio = audio(music)
                try {
                    val track = Music.encrypt(
                        server = server,
                        chat = chat,
                        sender = owner,
                        bytes = audio,
                        duration = music.durationMs,
                        mime = music.mime,
                        title = music.title,
                        artist = music.artist,
                        message = playlistId
                    )
                    // The track is recorded before saving, so a failed save is still rolled back.
                    created += track.first
                    try {
                        // The identity check and the write run under the same lock, so no other
                        // holder of commitLock can run between them.
                        synchronized(PendingEnrollment.commitLock) {
                            current()
                            files.save(track.first, track.second)
                        }
                    } finally {
                        track.second.fill(0)
                    }
                    MusicSelection(track.first)
                } finally {
                    audio.fill(0)
                }
            }
            val parent = PlaylistAttachment.encrypt(
                server = server,
                chat = chat,
                sender = owner,
                message = playlistId,
                manifest = PlaylistManifest(manifest.name, encryptedTracks)
            )
            created += parent.first
            try {
                synchronized(PendingEnrollment.commitLock) {
                    current()
                    files.save(parent.first, parent.second)
                }
            } finally {
                parent.second.fill(0)
            }
            return parent.first
        } catch (problem: Exception) {
            // Rollback goes in reverse creation order, and removal errors are ignored so the
            // original exception is the one rethrown.
            created.asReversed().forEach {
                runCatching { files.remove(it) }
            }
            throw problem
        }
    }

    /**
     * VK selections are dropped, so only music children are returned.
     */
    fun children(attachment: PlaylistAttachment): List<Music> =
        read(attachment).tracks.mapNotNull(MusicSelection::music)
}
