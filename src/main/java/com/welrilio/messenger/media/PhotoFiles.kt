/*
 * Stores encrypted attachment files for one server and identity pair, and turns them into bitmaps,
 * re-encrypted copies and edited photos. Reads go through bytes, which refuses attachments marked
 * spent (view-once) or download-removed (music) and checks the stored length; callers then decrypt
 * with the server value and zero the plaintext in a finally block. Writes go through save, which
 * rechecks those markers and replaces the file atomically while holding the shared fileState lock,
 * then bumps the counter that updates exposes. Preparing, drawing and cropping decode, re-encode
 * with shrinking until the output fits a byte limit, re-encrypt and save, and a cancelled prepare
 * removes what it saved.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

// Encrypted attachments live under noBackupFilesDir, in a directory named by a digest of the
// server and identity.
class PhotoFiles(
    context: Context,
    private val identity: String = DeviceIdentity(context).id,
    private val server: String = NetworkConfig.fromBuild().encryptionServerId,
) {
    /**
     * The application context is kept rather than the caller's context, and is passed on to
     * PlaylistFiles, DeviceIdentity and PhotoSendSettings.
     */
    private val app = context.applicationContext
    /**
     * Because the folder name is a digest of "server|identity", a different server value or device
     * identity sees a separate, empty set of files.
     */
    private val directory = File(
        app.noBackupFilesDir,
        "photos/${Photo.digest("$server|$identity".toByteArray())}",
    )

    /**
     * Maps an attachment id to its ciphertext file, creating the folder on first use, so even
     * read-only checks such as exists can create it.
     */
    private fun path(id: String): File {
        // Only a canonical lowercase UUID passes: a malformed id makes fromString throw, and any
        // other spelling, such as uppercase, fails the round-trip comparison, so the id cannot
        // carry path separators.
        require(UUID.fromString(id).toString() == id)
        if (!directory.isDirectory) {
            // mkdirs returns false when another thread created the folder first, so isDirectory is
            // checked again before failing.
            check(directory.mkdirs() || directory.isDirectory)
        }
        return File(directory, "$id.bin")
    }

    /**
     * Marker file whose presence means a view-once photo has already been opened; its content is
     * never read.
     */
    private fun spentPath(photo: ProtectedAttachment): File = File(directory, "${photo.id}.spent")

    /**
     * A spent marker is ignored unless the record itself is view-once.
     */
    fun consumed(photo: ProtectedAttachment): Boolean =
        photo.viewOnce && spentPath(photo).isFile

    /**
     * Goes through path so the music id is validated and the folder exists; the marker sits beside
     * the ciphertext file.
     */
    private fun musicRemovalPath(music: Music): File =
        File(path(music.id).parentFile, "${music.id}.music-removed")

    /**
     * Only Music records can be download-removed; for other types a marker file is never
     * consulted.
     */
    internal fun downloadRemoved(photo: ProtectedAttachment): Boolean =
        photo is Music && musicRemovalPath(photo).isFile

    /**
     * True only while the file is present and neither marker applies, so a spent view-once photo
     * reports false even if deletion of its file failed.
     */
    fun exists(photo: ProtectedAttachment): Boolean =
        !consumed(photo) &&
            !downloadRemoved(photo) &&
            path(photo.id).isFile

    /**
     * Returns the raw ciphertext; throws IllegalStateException for a removed attachment and
     * IllegalArgumentException when the length differs from the record.
     */
    fun bytes(photo: ProtectedAttachment): ByteArray {
        check(!consumed(photo) && !downloadRemoved(photo)) { "Attachment was removed" }
        val file = path(photo.id)
        // File.length is 0 for a missing file, so a missing file fails here unless the record's
        // size is 0.
        require(file.length() == photo.size.toLong())
        return file.readBytes()
    }

    /**
     * Returns decrypted, validated bytes of a non-view-once photo; the caller owns the plaintext
     * array.
     */
    internal fun exportBytes(photo: Photo): ByteArray {
        require(!photo.viewOnce)
        // bytes applies the removal and length checks before decryption.
        val plaintext = photo.decrypt(server, bytes(photo))
        return try {
            photo.validatePlain(plaintext)
            plaintext
        } catch (exception: Exception) {
            // Plaintext is wiped only on failure; on success it is handed to the caller intact.
            plaintext.fill(0)
            throw exception
        }
    }

    /**
     * Writes ciphertext for a record; any later save for the same id replaces the file.
     */
    fun save(photo: ProtectedAttachment, ciphertext: ByteArray) {
        // Size and digest are checked before taking the lock, so a mismatching buffer never
        // touches disk.
        require(
            ciphertext.size == photo.size &&
                Photo.digest(ciphertext) == photo.sha256
        )
        // Holding fileState makes the marker check and the write one step, so a concurrent remove
        // or openOnce cannot interleave between them.
        synchronized(fileState) {
            check(!consumed(photo) && !downloadRemoved(photo)) {
                "A replay cannot restore a removed attachment"
            }
            // AtomicFile writes to a separate file and commits only in finishWrite; failWrite
            // discards it and keeps the previous contents.
            val target = AtomicFile(path(photo.id))
            val stream = target.startWrite()
            try {
                stream.write(ciphertext)
                // The commit happens here; an exception before it leaves the old file in place.
                target.finishWrite(stream)
            } catch (exception: Exception) {
                target.failWrite(stream)
                throw exception
            }
            // Collectors of updates see a new value after each stored write; the increment is done
            // under fileState, so concurrent writes do not lose counts.
            changes.value += 1L
        }
    }

    // Stores a retained copy of a photo; view-once photos are rejected.
    internal fun saveRetainedPhoto(photo: Photo, ciphertext: ByteArray) {
        synchronized(fileState) {
            require(
                !photo.viewOnce &&
                    ciphertext.size == photo.size &&
                    Photo.digest(ciphertext) == photo.sha256,
            )
            // An existing file must already hold the same ciphertext.
            if (path(photo.id).exists()) {
                // This runs inside the fileState lock already held; JVM monitors are reentrant, so
                // the nested lock in save does not block.
                val existing = bytes(photo)
                val matches = try {
                    existing.contentEquals(ciphertext)
                } finally {
                    existing.fill(0)
                }
                // A different ciphertext already stored under this id raises IllegalStateException
                // instead of overwriting it.
                check(matches) { "epoch_photo_local_collision" }
                // Identical content returns without writing and without bumping the change
                // counter.
                return
            }
            save(photo, ciphertext)
        }
    }

    /**
     * Produces a new attachment for another chat, with this identity as sender, and stores its
     * ciphertext; the source file is left untouched.
     */
    fun forwarded(attachment: ProtectedAttachment, chat: String): ProtectedAttachment {
        require(!attachment.viewOnce && attachment !is PlaceAttachment)
        // Playlists are rebuilt by PlaylistFiles for the target chat instead of being re-encrypted
        // here.
        if (attachment is PlaylistAttachment) {
            val files = PlaylistFiles(app, identity, server)
            return files.prepare(files.read(attachment), chat)
        }
        // Every branch below consumes this one plaintext, which the finally block wipes whether
        // encryption succeeds or throws.
        val plaintext = attachment.decrypt(server, bytes(attachment))
        return try {
            attachment.validatePlain(plaintext)
            val result = when (attachment) {
                is Photo -> {
                    val (photo, ciphertext) = Photo.encrypt(
                        server = server,
                        chat = chat,
                        sender = identity,
                        message = UUID.randomUUID().toString(),
                        bytes = plaintext,
                        width = attachment.width,
                        height = attachment.height,
                        mime = attachment.mime,
                        original = attachment.original,
                    )
                    // The caption is copied onto the returned record after encryption, so it is
                    // not an input to Photo.encrypt; only photos get a fresh random message id
                    // here.
                    photo.copy(caption = attachment.caption) to ciphertext
                }
                is Voice -> Voice.encrypt(
                    server = server,
                    chat = chat,
                    sender = identity,
                    bytes = plaintext,
                    duration = attachment.durationMs,
                    wave = attachment.waveform,
                )
                is Music -> Music.encrypt(
                    server = server,
                    chat = chat,
                    sender = identity,
                    bytes = plaintext,
                    duration = attachment.durationMs,
                    mime = attachment.mime,
                    title = attachment.title,
                    artist = attachment.artist,
                )
                is VideoClip -> VideoClip.encryptBundle(
                    server = server,
                    chat = chat,
                    sender = identity,
                    plain = plaintext,
                    duration = attachment.durationMs,
                    versions = attachment.renditions,
                    caption = attachment.caption,
                )
                is VideoNote -> VideoNote.encrypt(
                    server = server,
                    chat = chat,
                    sender = identity,
                    bytes = plaintext,
                    duration = attachment.durationMs,
                )
                else -> error("Unsupported forwarded attachment")
            }
            // Each branch yields a (record, ciphertext) pair; the new record is saved under its
            // own id before being returned.
            save(result.first, result.second)
            result.first
        } finally {
            // Runs on every path, including an unsupported type raised by error.
            plaintext.fill(0)
        }
    }

    // Re-encrypts the photo under a new message id and stores the result.
    fun renewed(photo: Photo): Photo {
        // Sender becomes this identity, while conversation, view-once and original flags are
        // carried over from the old record; the old file is not removed.
        val plaintext = photo.decrypt(server, bytes(photo))
        return try {
            val (successor, ciphertext) = Photo.encrypt(
                server = server,
                chat = photo.conversationId,
                sender = identity,
                message = UUID.randomUUID().toString(),
                bytes = plaintext,
                width = photo.width,
                height = photo.height,
                mime = photo.mime,
                viewOnce = photo.viewOnce,
                original = photo.original,
            )
            save(successor, ciphertext)
            successor.copy(caption = photo.caption)
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Dispatches by type, checked in order: playlist, place, photo, music, video clip, video note,
     * and finally voice; any other type fails the require at the end.
     */
    fun renewed(attachment: ProtectedAttachment): ProtectedAttachment {
        if (attachment is PlaylistAttachment) {
            val files = PlaylistFiles(app, identity, server)
            return files.prepare(files.read(attachment), attachment.conversationId)
        }
        if (attachment is PlaceAttachment) {
            // Recursion renews the wrapped media first; the place record then takes the new
            // media's message id, conversation, sender and body so both stay consistent.
            val media = renewed(attachment.media)
            val place = attachment.place.copy(
                id = media.messageId,
                conversationId = media.conversationId,
                sender = media.sender,
                attachment = media.body(),
            )
            return PlaceAttachment(place, media)
        }
        // Delegates to the Photo overload above, which keeps the caption.
        if (attachment is Photo) return renewed(attachment)
        if (attachment is Music) {
            // Music keeps its listen value and metadata; unlike the video clip branch, plaintext
            // is not validated before re-encryption.
            val plaintext = attachment.decrypt(server, bytes(attachment))
            return try {
                val (successor, ciphertext) = Music.encrypt(
                    server = server,
                    chat = attachment.conversationId,
                    sender = identity,
                    bytes = plaintext,
                    duration = attachment.durationMs,
                    mime = attachment.mime,
                    title = attachment.title,
                    artist = attachment.artist,
                    listen = attachment.listen,
                )
                save(successor, ciphertext)
                successor
            } finally {
                plaintext.fill(0)
            }
        }
        if (attachment is VideoClip) {
            val plaintext = attachment.decrypt(server, bytes(attachment))
            return try {
                // Invalid plaintext throws here, before anything is encrypted or saved.
                attachment.validatePlain(plaintext)
                val (successor, ciphertext) = VideoClip.encryptBundle(
                    server = server,
                    chat = attachment.conversationId,
                    sender = identity,
                    plain = plaintext,
                    duration = attachment.durationMs,
                    versions = attachment.renditions,
                    caption = attachment.caption,
                )
                save(successor, ciphertext)
                successor
            } finally {
                plaintext.fill(0)
            }
        }
        if (attachment is VideoNote) {
            val plaintext = attachment.decrypt(server, bytes(attachment))
            return try {
                val (successor, ciphertext) = VideoNote.encrypt(
                    server = server,
                    chat = attachment.conversationId,
                    sender = identity,
                    bytes = plaintext,
                    duration = attachment.durationMs,
                )
                save(successor, ciphertext)
                successor
            } finally {
                plaintext.fill(0)
            }
        }
        // Voice is the last accepted type, so anything else reaching this point throws
        // IllegalArgumentException.
        require(attachment is Voice)
        val plaintext = attachment.decrypt(server, bytes(attachment))
        return try {
            val (successor, ciphertext) = Voice.encrypt(
                server = server,
                chat = attachment.conversationId,
                sender = identity,
                bytes = plaintext,
                duration = attachment.durationMs,
                wave = attachment.waveform,
            )
            save(successor, ciphertext)
            successor
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Every bitmap cache key for an attachment starts with this prefix, so one invalidate call
     * drops all its cached sizes.
     */
    private fun cachePrefix(photo: ProtectedAttachment): String =
        "${directory.absolutePath}/${photo.id}/"

    /**
     * Deletes the attachment's file and cached bitmaps; calling it for a missing file still clears
     * caches and bumps the counter.
     */
    fun remove(photo: ProtectedAttachment) = synchronized(fileState) {
        if (photo is PlaylistAttachment && exists(photo)) {
            // A playlist's member files are deleted first; if listing them fails, the list is
            // treated as empty and the playlist's own file is still deleted.
            runCatching { PlaylistFiles(app, identity, server).children(photo) }
                .getOrDefault(emptyList())
                .forEach { AtomicFile(path(it.id)).delete() }
        }
        // Cache entries are dropped even when the file is already gone.
        PhotoBitmapCache.invalidate(cachePrefix(photo))
        if (photo is Voice) {
            VoiceWaveformCache.invalidate(identity, photo.id)
        }
        // AtomicFile.delete also removes any pending or backup copy of the file.
        AtomicFile(path(photo.id)).delete()
        changes.value += 1L
    }

    /**
     * Records that this music was deliberately removed, so later save calls, for example from a
     * replayed message, refuse to restore it.
     */
    internal fun removeMusicDownload(music: Music) = synchronized(fileState) {
        // The marker is committed before the file is deleted, so a failing remove still leaves the
        // music treated as removed by exists and bytes.
        val marker = AtomicFile(musicRemovalPath(music))
        val stream = marker.startWrite()
        try {
            stream.write(byteArrayOf(1))
            marker.finishWrite(stream)
        } catch (exception: Exception) {
            marker.failWrite(stream)
            throw exception
        }
        // remove synchronizes on fileState again, which succeeds because the lock is reentrant.
        remove(music)
    }

    /**
     * Returns validated music plaintext that the caller owns; the ciphertext copy is wiped as soon
     * as decryption finishes.
     */
    internal fun exportMusicBytes(music: Music): ByteArray {
        val ciphertext = bytes(music)
        val plaintext = try {
            music.decrypt(server, ciphertext)
        } finally {
            // Wiped even when decryption throws.
            ciphertext.fill(0)
        }
        return try {
            music.validatePlain(plaintext)
            plaintext
        } catch (exception: Exception) {
            plaintext.fill(0)
            throw exception
        }
    }

    // The cache key covers every field that describes the stored image.
    private fun bitmapPrefix(photo: Photo): String =
        "${cachePrefix(photo)}" +
            "${photo.conversationId}/${photo.sender}/${photo.messageId}/${photo.size}/" +
            "${photo.original}/${photo.viewOnce}/" +
            "${photo.sha256}/${photo.key}/${photo.nonce}/" +
            "${photo.width}/${photo.height}/${photo.mime}/"

    /**
     * View-once photos are never looked up in the cache, so each view decodes from the file.
     */
    internal fun cachedBitmap(photo: Photo, maxDimension: Int = 768): Bitmap? =
        if (photo.viewOnce) null else PhotoBitmapCache.atLeast(bitmapPrefix(photo), maxDimension)

    /**
     * Decoding runs on the IO dispatcher; bitmapTask throws for view-once photos.
     */
    suspend fun bitmap(photo: Photo, maxDimension: Int = 768): Bitmap =
        withContext(Dispatchers.IO) { bitmapTask(photo, maxDimension) }

    suspend fun openOnce(photo: Photo): Bitmap? =
        withContext(Dispatchers.IO) { openOnceTask(photo) }

    suspend fun withViewOnce(photo: Photo, enabled: Boolean): Photo =
        withContext(Dispatchers.IO) { withViewOnceTask(photo, enabled) }

    /**
     * Paints strokes onto the photo, re-encodes it and saves it under the same conversation,
     * sender and message id, returning a record with the new dimensions.
     */
    suspend fun draw(photo: Photo, strokes: List<PhotoStroke>): Photo = withContext(Dispatchers.IO) {
        val source = decode(photo, maxDimension = 2048)
        // A mutable ARGB_8888 copy is needed for Canvas drawing; the decoded source is recycled
        // immediately afterwards.
        var bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        source.recycle()
        try {
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            strokes.forEach { stroke ->
                paint.color = stroke.color
                // Widths are fractions of the shorter side: width 0.01 on a 2048x1536 image gives
                // 15.36 pixels.
                paint.strokeWidth = stroke.width * minOf(bitmap.width, bitmap.height)
                val first = stroke.points.firstOrNull() ?: return@forEach
                // A single point draws a filled dot of the stroke's diameter; points with no
                // entries are skipped by the return above.
                if (stroke.points.size == 1) {
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(
                        first.x * bitmap.width,
                        first.y * bitmap.height,
                        paint.strokeWidth / 2f,
                        paint,
                    )
                    // The shared Paint is reset to STROKE so following strokes draw as lines.
                    paint.style = Paint.Style.STROKE
                } else {
                    val path = Path().apply {
                        moveTo(first.x * bitmap.width, first.y * bitmap.height)
                        stroke.points.drop(1).forEach { lineTo(it.x * bitmap.width, it.y * bitmap.height) }
                    }
                    canvas.drawPath(path, paint)
                }
            }
            val output = ByteArrayOutputStream()
            // Each round compresses with quality 88 (ignored by PNG) and, if the output exceeds
            // 6_291_440 bytes, shrinks to 80%: 2048x1536 becomes 1638x1228.
            while (true) {
                output.reset()
                val format = if (photo.mime == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                check(bitmap.compress(format, 88, output))
                // At or below the limit the current output is kept; otherwise the bitmap is
                // replaced by a scaled copy and the loop repeats.
                if (output.size() <= 6_291_440) break
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    maxOf((bitmap.width * 0.8f).toInt(), 1),
                    maxOf((bitmap.height * 0.8f).toInt(), 1),
                    true,
                )
                bitmap.recycle()
                bitmap = scaled
            }
            val encoded = output.toByteArray()
            return@withContext try {
                // Width and height come from the final, possibly shrunk bitmap, not from the old
                // record.
                val encrypted = Photo.encrypt(
                    server = server,
                    chat = photo.conversationId,
                    sender = photo.sender,
                    message = photo.messageId,
                    bytes = encoded,
                    width = bitmap.width,
                    height = bitmap.height,
                    mime = photo.mime,
                    viewOnce = photo.viewOnce,
                )
                save(encrypted.first, encrypted.second)
                encrypted.first.copy(caption = photo.caption)
            } finally {
                encoded.fill(0)
            }
        } finally {
            // Recycles whichever bitmap the loop ended with, because earlier ones were recycled as
            // they were replaced.
            bitmap.recycle()
        }
    }

    suspend fun crop(photo: Photo, area: PhotoCrop): Photo =
        withContext(Dispatchers.IO) { cropTask(photo, area) }

    /**
     * Returns a new bitmap whose longer side is at most maxDimension; the caller must recycle it.
     */
    internal fun decode(photo: Photo, maxDimension: Int): Bitmap {
        val photoBytes = photo.decrypt(server, bytes(photo))
        return try {
            // The stored record must describe the decrypted bytes.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only bounds are read here; the record's width, height and mime must match the
            // decrypted header or IllegalArgumentException is thrown.
            BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, bounds)
            require(
                bounds.outWidth == photo.width &&
                    bounds.outHeight == photo.height &&
                    bounds.outMimeType == photo.mime,
            )
            var sampleSize = 1
            // Sample down to at most twice the requested size; the final scale enforces the limit.
            val decodeMaximum = maxDimension * 2
            // For 4000x3000 with maxDimension 768 the limit is 1536: 4000 and 2000 exceed it, 1000
            // does not, so sampleSize ends at 4.
            while (max(photo.width, photo.height) / sampleSize > decodeMaximum) sampleSize *= 2
            val largest = max(photo.width, photo.height)
            val bitmapOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                if (largest > maxDimension) {
                    inScaled = true
                    inDensity = largest
                    // Density scaling applies after sampling: with sampleSize 4 and largest 4000
                    // the ratio is 3072/4000, turning the 1000-pixel side into 768.
                    inTargetDensity = sampleSize * maxDimension
                }
            }
            val decoded = requireNotNull(
                BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, bitmapOptions),
            )
            // EXIF orientation is read only for original photos; other photos are used as decoded,
            // with no rotation applied.
            val oriented = if (photo.original) {
                val orientation = photoBytes.inputStream().use {
                    runCatching {
                        ExifInterface(it).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL,
                        )
                    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                }
                val matrix = orientationMatrix(orientation)
                // createBitmap may return its input, so the source is recycled only when a new
                // bitmap was produced.
                if (matrix.isIdentity) decoded else {
                    Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                        .also { if (it !== decoded) decoded.recycle() }
                }
            } else decoded
            val decodedLargest = max(oriented.width, oriented.height)
            // Density scaling can round slightly above the limit, and rotation swaps sides; this
            // step scales to exactly maxDimension on the longer side, using Long math to avoid
            // overflow.
            if (decodedLargest <= maxDimension) oriented else {
                val scaled = Bitmap.createScaledBitmap(
                    oriented,
                    max((oriented.width.toLong() * maxDimension / decodedLargest).toInt(), 1),
                    max((oriented.height.toLong() * maxDimension / decodedLargest).toInt(), 1),
                    true,
                )
                if (scaled !== oriented) oriented.recycle()
                scaled
            }
        } finally {
            // Plaintext is wiped whether decoding succeeds or throws.
            photoBytes.fill(0)
        }
    }

    /**
     * Turns a picked image into a saved encrypted Photo; the shared mutex lets only one
     * preparation run at a time across all instances.
     */
    suspend fun prepare(uri: Uri, chat: String): Photo =
        preparation.withLock {
            // The compression setting is read once, before switching to IO, and decides which path
            // runs.
            val compress = PhotoSendSettings(app).compress
            var prepared: Photo? = null
            try {
            withContext(Dispatchers.IO) {
                // Fails if the device identity no longer matches the one this instance encrypts
                // for.
                check(DeviceIdentity(app).id == identity)
                if (!compress) {
                    return@withContext prepareOriginal(uri, chat).also { prepared = it }
                }
                // The staging callback fails when the identity changed or AccountStorage reports
                // logging out; the staged copy is deleted in the finally below.
                val source = stagePhotoSource(app, uri) {
                    check(DeviceIdentity(app).id == identity && !AccountStorage.loggingOut(app))
                }
                try {
                    // API 28 and above use ImageDecoder with a size listener; older versions
                    // sample with BitmapFactory and apply EXIF orientation by hand.
                    val decoded = if (Build.VERSION.SDK_INT >= 28) {
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(source)) { decoder, information, _ ->
                            val largest = max(information.size.width, information.size.height)
                            // Zero-sized images and those above 250_000_000 pixels are rejected
                            // before any pixel memory is allocated.
                            require(
                                largest > 0 &&
                                    information.size.width.toLong() * information.size.height <=
                                    250_000_000L,
                            )
                            // Decode into a software bitmap.
                            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                            // For 4032x3024 the target is 2048x1536 (3024*2048/4032); images whose
                            // longer side is at most 2048 keep their size.
                            if (largest > 2048) {
                                decoder.setTargetSize(
                                    max(
                                        (information.size.width.toLong() * 2048 /
                                            largest).toInt(),
                                        1,
                                    ),
                                    max(
                                        (information.size.height.toLong() * 2048 /
                                            largest).toInt(),
                                        1,
                                    ),
                                )
                            }
                        }
                    } else {
                        // Reads only the header to size and reject the image, as in the
                        // ImageDecoder branch.
                        val preflight = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        source.inputStream().use {
                            BitmapFactory.decodeStream(it, null, preflight)
                        }
                        require(
                            preflight.outWidth > 0 &&
                                preflight.outHeight > 0 &&
                                preflight.outWidth.toLong() *
                                preflight.outHeight <= 250_000_000L,
                        )
                        // Doubles until the longer side fits 2048: 4032 needs sampleSize 2, giving
                        // 2016; unlike ImageDecoder, the result can end up smaller than 2048.
                        var sampleSize = 1
                        while (
                            max(preflight.outWidth, preflight.outHeight) /
                            sampleSize > 2048
                        ) {
                            sampleSize *= 2
                        }
                        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                        val sampled = source.inputStream().use {
                            requireNotNull(BitmapFactory.decodeStream(it, null, options))
                        }
                        val orientation = source.inputStream().use {
                            runCatching {
                                ExifInterface(it).getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL,
                                )
                            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                        }
                        val matrix = orientationMatrix(orientation)
                        // Same reuse-or-recycle rule as in decode when the matrix is applied.
                        if (matrix.isIdentity) sampled else {
                            Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
                                .also { if (it !== sampled) sampled.recycle() }
                        }
                    }
                    var bitmap = decoded
                    try {
                    val alpha = bitmap.hasAlpha()
                    // Shrink the bitmap until the compressed image fits the size limit.
                    while (true) {
                    val output = ByteArrayOutputStream()
                    // Bitmaps with alpha are stored as PNG and others as JPEG, and the mime passed
                    // to encrypt follows the same choice.
                    val format = if (alpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    check(bitmap.compress(format, 88, output))
                    val payload = output.toByteArray()
                    // An oversized payload is wiped and the bitmap shrunk to 75%: 2048x1536
                    // becomes 1536x1152 for the next round.
                    if (payload.size > 6_291_440) {
                        payload.fill(0)
                        val scaled = Bitmap.createScaledBitmap(
                            bitmap,
                            max((bitmap.width * 0.75f).toInt(), 1),
                            max((bitmap.height * 0.75f).toInt(), 1),
                            true,
                        )
                        // createScaledBitmap returns its input when the size does not change, as
                        // at 1x1; failing here stops an endless loop on an image that can never
                        // fit.
                        check(scaled !== bitmap)
                        bitmap.recycle()
                        bitmap = scaled
                        continue
                    }
                    try {
                        val (encrypted, ciphertext) = Photo.encrypt(
                        server = server,
                        chat = chat,
                        sender = identity,
                        message = UUID.randomUUID().toString(),
                        bytes = payload,
                        width = bitmap.width,
                        height = bitmap.height,
                        mime = if (alpha) "image/png" else "image/jpeg",
                        )
                        // Identity is checked again right before writing, since it may have
                        // changed during decoding and compression.
                        check(DeviceIdentity(app).id == identity)
                        save(encrypted, ciphertext)
                        // Set only after save, so the cancellation handler removes a file only
                        // when one was written.
                        prepared = encrypted
                    } finally {
                        payload.fill(0)
                    }
                    break
                }
                    prepared!!
                    } finally {
                        bitmap.recycle()
                    }
                } finally {
                    source.delete()
                }
            }
        } catch (cancelled: CancellationException) {
            // NonCancellable lets the cleanup run even though this coroutine is already cancelled;
            // the cancellation is rethrown afterwards.
            withContext(NonCancellable + Dispatchers.IO) { discardPrepared(prepared) }
            throw cancelled
        }
        }

    /**
     * Returns a cached or newly decoded bitmap for a non-view-once photo and caches new results.
     */
    private suspend fun bitmapTask(
        photo: Photo,
        maxDimension: Int,
    ): Bitmap {
        check(!photo.viewOnce) { "View-once photos have no reusable thumbnail" }
        val key = bitmapPrefix(photo) + maxDimension
        // Checked before and again after acquiring a decoding permit, so a bitmap decoded while
        // waiting is reused rather than decoded twice.
        cachedBitmap(photo, maxDimension)?.let { return it }
        // The shared semaphore limits how many decodes run at once.
        PhotoBitmapCache.decoding.withPermit {
            cachedBitmap(photo, maxDimension)?.let { return it }
            val result = decode(photo, maxDimension)
            result.prepareToDraw()
            synchronized(PhotoFiles.fileState) {
                // A photo removed while decoding is not cached; its bitmap is recycled and an
                // error is thrown instead.
                if (!exists(photo)) {
                    result.recycle()
                    error("Photo was removed")
                }
                PhotoBitmapCache.put(key, result)
            }
            return result
        }
    }

    /* Marks the photo as spent and removes its file, so a view-once photo
       can be decoded only once. */
    private fun openOnceTask(photo: Photo): Bitmap {
        require(photo.viewOnce)
        // The lock makes check, decode, marking and removal one step, so two concurrent opens
        // cannot both succeed.
        synchronized(PhotoFiles.fileState) {
            check(!consumed(photo)) {
                uiText(
                    R.string.copy_8bb5963ab199,
                    "Фото уже просмотрено"
                )
            }
            // Decoded at 2048, the same size draw and crop use.
            val bitmap = decode(photo, 2048)
            try {
                // The spent marker is committed before the file is removed, so if removal fails
                // the photo is still reported as consumed.
                val spent = AtomicFile(spentPath(photo))
                val marker = spent.startWrite()
                try {
                    marker.write(byteArrayOf(1))
                    spent.finishWrite(marker)
                } catch (e: Exception) {
                    spent.failWrite(marker)
                    throw e
                }
                // Deletes the ciphertext and cache entries; remove takes the same reentrant lock.
                remove(photo)
                return bitmap
            } catch (e: Exception) {
                // Any failure after decoding recycles the bitmap, so it is not leaked before
                // rethrowing.
                bitmap.recycle()
                throw e
            }
        }
    }

    private fun withViewOnceTask(
        photo: Photo,
        enabled: Boolean,
    ): Photo {
        // Returns the same record when the flag already matches, with no file access.
        if (photo.viewOnce == enabled) return photo
        val original = photo.decrypt(server, bytes(photo))
        try {
            // Re-encrypts with the same conversation, sender and message id and only the view-once
            // flag changed; the second value is the ciphertext passed to save.
            val (updated, key) = Photo.encrypt(
                server,
                photo.conversationId,
                photo.sender,
                photo.messageId,
                original,
                photo.width,
                photo.height,
                photo.mime,
                enabled,
                photo.original,
            )
            save(updated, key)
            return updated.copy(caption = photo.caption)
        } finally {
            original.fill(0)
        }
    }

    private fun cropTask(
        photo: Photo,
        area: PhotoCrop,
    ): Photo = run {
        // Cropping is allowed only for this device's own photos that are not view-once.
        require(photo.sender == identity && !photo.viewOnce) {
            "Only an unsent photo can be cropped"
        }
        // A full crop returns the original record unchanged, with no decoding or re-encryption.
        if (area == PhotoCrop.Full) return@run photo
        val source = decode(photo, 2048)
        var result = try {
            // The crop area is converted to a pixel rectangle of the 2048-bounded decoded bitmap,
            // not of the stored image.
            val pixels = area.pixels(source.width, source.height)
            Bitmap.createBitmap(
                source,
                pixels.x,
                pixels.y,
                pixels.width,
                pixels.height,
            )
        } catch (e: Exception) {
            source.recycle()
            throw e
        }
        // createBitmap returns the source itself when the rectangle covers all of it, so the
        // source is recycled only when a copy was made.
        if (result !== source) source.recycle()
        // Re-encode, shrinking by 20% each round until the image fits the size limit
        while (true) {
            try {
                val plain = ByteArrayOutputStream()
                val format = if (photo.mime == "image/png") {
                    Bitmap.CompressFormat.PNG
                } else {
                    Bitmap.CompressFormat.JPEG
                }
                check(result.compress(format, 92, plain))
                val bytes = plain.toByteArray()
                // Compressed at quality 92; output of at most 6291440 bytes is encrypted and
                // saved, otherwise the bitmap shrinks to 80% and is compressed again.
                if (bytes.size <= 6291440) {
                    val cropped = try {
                        val (sealed, key) = Photo.encrypt(
                            server,
                            photo.conversationId,
                            photo.sender,
                            photo.messageId,
                            bytes,
                            result.width,
                            result.height,
                            photo.mime,
                        )
                        save(sealed, key)
                        sealed.copy(caption = photo.caption)
                    } finally {
                        bytes.fill(0)
                    }
                    result.recycle()
                    return@run cropped
                }
                bytes.fill(0)
                // Sides never drop below 1 pixel: 2000x1500 becomes 1600x1200.
                val width = (result.width * 0.8f).toInt().coerceAtLeast(1)
                val height = (result.height * 0.8f).toInt().coerceAtLeast(1)
                val smaller = Bitmap.createScaledBitmap(result, width, height, true)
                // A same-size result would loop forever, so it fails instead.
                check(smaller !== result)
                result.recycle()
                result = smaller
            } catch (t: Throwable) {
                result.recycle()
                throw t
            }
        }
        error("unreachable")
    }

    /**
     * Removes a photo saved by a cancelled prepare; does nothing when nothing was saved.
     */
    private fun discardPrepared(
        prepared: Photo?,
    ) {
        prepared?.let { remove(it) }
    }

    // Maps an EXIF orientation value to the matrix that displays the image upright.
    private fun orientationMatrix(orientation: Int): Matrix {
        // Orientation values not listed, such as normal or undefined, leave the identity matrix,
        // which callers take as no transform needed.
        return Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                // Transpose is a 90-degree rotation followed by a horizontal mirror; transverse
                // uses -90 degrees with the same mirror.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }
            }
        }
    }

    /**
     * Stores the picked file's bytes unchanged as an original photo, after checks on size, format
     * and dimensions.
     */
    private fun prepareOriginal(uri: Uri, chat: String): Photo {
        val raw = requireNotNull(app.contentResolver.openInputStream(uri))
        // Reading one byte past the limit is enough to detect an oversized file.
        val limit = 6_291_441
        // A file of exactly 6_291_440 bytes leaves length below the buffer size and is accepted;
        // one more byte fills the buffer and fails as TOO_LARGE.
        val probe = ByteArray(limit)
        var length = 0
        val copy = try {
            raw.use {
                while (length < probe.size) {
                    val count = it.read(probe, length, probe.size - length)
                    if (count == -1) break
                    length += count
                }
            }
            // Throws before the copy is made; the probe buffer is wiped in either case.
            if (length == probe.size) throw OriginalPhotoException(OriginalPhotoFailure.TOO_LARGE)
            probe.copyOf(length)
        } finally {
            probe.fill(0)
        }
        try {
            val information = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(copy, 0, copy.size, information)
            // Only JPEG and PNG are accepted; an undecodable header leaves outMimeType null, which
            // also fails here.
            if (information.outMimeType !in setOf("image/jpeg", "image/png")) {
                throw OriginalPhotoException(OriginalPhotoFailure.FORMAT)
            }
            // Original photos go through their own dimension rule via the original flag.
            if (!Photo.validDimensions(information.outWidth, information.outHeight, original = true)) {
                throw OriginalPhotoException(OriginalPhotoFailure.DIMENSIONS)
            }
            val encrypted = Photo.encrypt(
                server = server,
                chat = chat,
                sender = identity,
                message = UUID.randomUUID().toString(),
                bytes = copy,
                width = information.outWidth,
                height = information.outHeight,
                mime = information.outMimeType,
                original = true,
            )
            // The identity is checked again before writing, as in the compressed path.
            check(DeviceIdentity(app).id == identity)
            save(encrypted.first, encrypted.second)
            return encrypted.first
        } finally {
            copy.fill(0)
        }
    }

    /**
     * State here is shared by every instance, so separate PhotoFiles objects coordinate through
     * one lock, one mutex and one counter.
     */
    companion object {
        // Guards file writes and removals across all instances.
        private val fileState = Any()
        // Serializes photo preparation.
        private val preparation = Mutex()
        /**
         * Increased by one after each save and remove, always under fileState; its value only
         * signals change and counts nothing meaningful.
         */
        private val changes = MutableStateFlow<Long>(0L)
        /**
         * Read-only view that observers collect to learn that stored attachments changed.
         */
        val updates = changes.asStateFlow()

        /**
         * Drops in-memory bitmaps and waveforms only; files on disk are untouched.
         */
        fun clearMemoryCache() {
            PhotoBitmapCache.clear()
            VoiceWaveformCache.clear()
        }
    }
}
