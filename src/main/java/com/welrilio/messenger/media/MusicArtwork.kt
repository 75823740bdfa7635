/*
 * Loads the embedded cover picture of a stored music track as a small bitmap for one owner, or
 * returns null. The track bytes are decrypted and read with MediaMetadataRetriever, and the cover
 * is checked for size and dimensions before it is decoded at a reduced scale. The owner check runs
 * before any work and again after decoding, so the result is dropped if the device identity
 * changed or a logout began in between. The raw, decrypted and cover buffers are zeroed in finally
 * blocks, and any failure other than cancellation yields null.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object MusicArtwork {

    suspend fun local(context: Context, owner: String, music: Music): Bitmap? = withContext(Dispatchers.IO) {
        if (!isOwnerActive(context, owner)) return@withContext null
        val metadata = MediaMetadataRetriever()
        var music_bytes: ByteArray? = null
        var music_plaintext: ByteArray? = null
        var cover_bytes: ByteArray? = null
        try {
            val files = PhotoFiles(context, owner)
            // Offline bytes are preferred, and PhotoFiles is the fallback; if neither has the
            // track the result is null, while the outer finally still releases the retriever.
            music_bytes = ShumotekaOffline.musicBytes(context, owner, music) ?: if (files.exists(music)) files.bytes(music) else return@withContext null
            music_plaintext = try {
                music.decrypt(NetworkConfig.fromBuild().encryptionServerId, music_bytes)
            } finally {
                // The encrypted copy is zeroed whether decryption succeeds or throws.
                music_bytes.fill(0)
            }
            requireNotNull(music_plaintext)
            metadata.setDataSource(VoiceDataSource(music_plaintext))
            cover_bytes = metadata.embeddedPicture ?: return@withContext null
            // Covers larger than 2 MiB are refused before any decoding.
            if (cover_bytes.size > 2_097_152) return@withContext null

            // Read only the dimensions first and reject covers outside 1..4096 pixels
            // before a bitmap is allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(cover_bytes, 0, cover_bytes.size, bounds)
            if (bounds.outWidth !in 1 until 4097 || bounds.outHeight !in 1 until 4097) return@withContext null
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inScaled = false
                inSampleSize = 1
                // The sample size doubles until the longer side fits in 1024 pixels. For example,
                // with a 4096x3000 cover the loop goes 4096 to 2048 to 1024 and stops at 4, which
                // decodes to about 1024x750.
                while (maxOf(bounds.outWidth, bounds.outHeight) / inSampleSize > 1_024) inSampleSize *= 2
            }
            BitmapFactory.decodeByteArray(cover_bytes, 0, cover_bytes.size, options)
                ?.takeIf { isOwnerActive(context, owner) }
        } catch (error: CancellationException) {
            // This is rethrown so that the generic catch below does not swallow coroutine
            // cancellation.
            throw error
        } catch (error: Exception) {
            null
        } finally {
            metadata.release()
            music_plaintext?.fill(0)
            cover_bytes?.fill(0)
        }
    }

    private fun isOwnerActive(context: Context, owner: String): Boolean =
        DeviceIdentity(context).id == owner && !AccountStorage.loggingOut(context)
}
