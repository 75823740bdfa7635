/*
 * Turns a user-picked audio file into an encrypted chat attachment. `prepare` reads the stream
 * into a capped buffer and checks its size. It then checks audio-only content, a supported MIME
 * type and the duration through `MediaMetadataRetriever`, and builds a title and artist. Finally
 * it encrypts with `Music.encrypt` and stores the result through `PhotoFiles`. The owner must
 * equal the device identity both before decoding and again just before saving, and every plaintext
 * byte array is zeroed in `finally` blocks.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig

object MusicFiles {
    fun prepare(
        context: Context,
        uri: Uri,
        chat: String,
        owner: String,
        listen: Boolean
    ): Music {
        // `openInputStream` may yield null, which is reported as a user-facing import error; `use`
        // closes the stream on every path.
        val bytes = context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) {
                throw MusicImportException(
                    uiText(R.string.copy_704587e5ae70, "Не удалось открыть аудиофайл")
                )
            }
            // One byte above the 20 MB limit so oversized files can be detected.
            val buffer = ByteArray(20971521)
            try {
                var total = 0
                // Fills the buffer until end of stream or until it is full; a zero-length read
                // falls back to a single-byte read so the loop keeps making progress.
                while (total < buffer.size) {
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read < 0) {
                        break
                    }
                    if (read == 0) {
                        val next = input.read()
                        if (next < 0) {
                            break
                        }
                        buffer[total] = next.toByte()
                        total += 1
                    } else {
                        total += read
                    }
                }
                // A file of 20 MB plus 5 bytes fills all 20971521 bytes, so `total` exceeds
                // 20971520 and the import is rejected.
                requireMusic(total <= 20971520, uiText(
                    R.string.copy_c9cc2f494ca6,
                    "Аудиофайл должен быть не больше 20 МБ"
                ))
                requireMusic(total > 0, uiText(R.string.copy_64d061a4d96a, "Аудиофайл пуст"))
                // The trimmed copy is what survives; the oversized buffer is wiped below.
                buffer.copyOf(total)
            } finally {
                // Wipe the plain audio from the read buffer.
                buffer.fill(0)
            }
        }
        try {
            // A mismatch throws `IllegalStateException`, not `MusicImportException`.
            check(DeviceIdentity(context).id == owner)
            val metadata = MediaMetadataRetriever()
            try {
                metadata.setDataSource(VoiceDataSource(bytes))
                // Audio must be reported as "yes", while a missing video key counts as no video.
                requireMusic(
                    metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                        ?.equals("yes") == true &&
                        metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
                            ?.equals("yes") != true,
                    uiText(R.string.copy_113c04d1e3d2, "Выбери аудиофайл без видео")
                )
                // A null result from `canonicalMime` means the format is unsupported.
                val mime = Music.canonicalMime(
                    metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                ) ?: throw MusicImportException(uiText(
                    R.string.copy_bc6de803ee2b,
                    "Этот формат аудио пока не поддерживается"
                ))
                // A missing or non-numeric duration becomes 0, which then fails the 100 ms to
                // 1,800,000 ms (30 minute) range check.
                val duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toIntOrNull() ?: 0
                requireMusic(duration in 100..1800000, uiText(
                    R.string.copy_641be9c1c288,
                    "Аудиозапись должна быть не длиннее 30 минут"
                ))
                // Display name without its last extension, so "song.mp3" becomes "song"; a name
                // with no dot is kept whole.
                val fileName = context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.getString(0).orEmpty()
                    } else {
                        ""
                    }
                }.substringBeforeLast('.')
                // Title falls back from the metadata title to the file name, then to a localized
                // default.
                val title = label(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    .orEmpty()).ifBlank {
                    label(fileName).ifBlank { uiText(R.string.copy_46ae27b78f12, "Аудиозапись") }
                }
                // Artist stays blank when the metadata has none.
                val artist = label(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    .orEmpty())
                val config = NetworkConfig.fromBuild()
                val (attachment, encryptedBody) = Music.encrypt(
                    config.encryptionServerId,
                    chat,
                    owner,
                    bytes,
                    duration,
                    mime,
                    title,
                    artist,
                    listen
                )
                // Checked again after encryption so nothing is persisted if the identity changed
                // meanwhile.
                check(DeviceIdentity(context).id == owner)
                PhotoFiles(
                    context,
                    owner,
                    config.encryptionServerId
                ).save(attachment, encryptedBody)
                return attachment
            } finally {
                metadata.release()
            }
        } finally {
            // Wipes the plaintext copy even when validation, encryption or saving throws.
            bytes.fill(0)
        }
    }

    private fun requireMusic(condition: Boolean, message: String) {
        if (!condition) {
            throw MusicImportException(message)
        }
    }

    /**
     * Drops control characters and the line and paragraph separators, trims, then caps the result
     * at 160 UTF-16 units.
     */
    private fun label(value: String): String = buildString {
        for (character in value) {
            if (!character.isISOControl() &&
                character != '\u2028' &&
                character != '\u2029'
            ) {
                append(character)
            }
        }
    }.trim().take(160).let {
        // Do not leave half of a surrogate pair after truncation.
        if (it.lastOrNull()?.isHighSurrogate() == true) {
            // Cutting an emoji at unit 160 leaves its high surrogate last, so that unit is
            // removed.
            it.dropLast(1)
        } else {
            it
        }
    }
}
