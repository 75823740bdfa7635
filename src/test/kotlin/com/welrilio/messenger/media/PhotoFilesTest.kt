/*
 * Prepares a picked PNG through PhotoFiles and checks the stored draft. Its sender and chat fields
 * are checked, and its stored bytes must differ from the source yet decrypt back to it. The
 * view-once path must remove the file on the first open. The second test crops and draws on a
 * draft, then reads pixels back. Both tests turn compression off first, so prepare keeps the
 * original bytes.
 */
package com.welrilio.messenger.media

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.welrilio.messenger.network.DeviceIdentity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A picked photo becomes an encrypted draft file of the chat, as the composer prepares it before sending. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFilesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val chat = UUID.randomUUID().toString()
    private val files = PhotoFiles(context)

    /**
     * Writes a blank ARGB bitmap of the given size as PNG to one cache file, overwritten on each
     * call, and returns its file Uri.
     */
    private fun picked(width: Int, height: Int): Uri = File(context.cacheDir, "picked.png").apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    @Test
    fun originalPhotoIsStoredEncryptedAndViewOnceOpensOnce() = runBlocking<Unit> {
        // With compression off, the test expects original, image/png and the exact source bytes
        // after decryption.
        PhotoSendSettings(context).compress = false
        val photo = files.prepare(picked(320, 200), chat)
        assertEquals(DeviceIdentity(context).id to chat, photo.sender to photo.conversationId)
        assertTrue(photo.original && files.exists(photo) && photo.mime == "image/png")
        val stored = files.bytes(photo)
        assertFalse(stored.contentEquals(File(context.cacheDir, "picked.png").readBytes()))
        // Decrypts with the build's encryption server id, the same one the draft must have been
        // sealed for.
        assertArrayEquals(File(context.cacheDir, "picked.png").readBytes(), photo.decrypt(com.welrilio.messenger.network.NetworkConfig.fromBuild().encryptionServerId, stored))
        val once = files.withViewOnce(photo, true)
        assertTrue(once.viewOnce && files.exists(once))
        // A view-once photo opens once; its file is gone after that.
        assertEquals(320, files.openOnce(once)?.width)
        assertTrue(files.consumed(once) && !files.exists(once))
        // A second open throws IllegalStateException instead of returning null.
        assertThrows(IllegalStateException::class.java) { runBlocking { files.openOnce(once) } }
        // A 20,000×1 original is refused with OriginalPhotoException.
        assertThrows(OriginalPhotoException::class.java) { runBlocking { files.prepare(picked(20_000, 1), chat) } }
    }

    @Test
    fun draftPhotoIsCroppedAndDrawnOn() = runBlocking<Unit> {
        PhotoSendSettings(context).compress = false
        val photo = files.prepare(picked(320, 200), chat)
        // Fractions 0.25 to 0.75 of 320 and 0 to 0.5 of 200 give 160×100, and the message id is
        // kept.
        val cropped = files.crop(photo, PhotoCrop(0.25f, 0f, 0.75f, 0.5f))
        assertEquals(listOf(160, 100, photo.messageId), listOf(cropped.width, cropped.height, cropped.messageId))
        // A red stroke at the centre. In the 160×100 crop, point (0.5, 0.5) is pixel (80, 50).
        val drawn = files.draw(cropped, listOf(PhotoStroke(Color.RED, 0.2f, listOf(PhotoPoint(0.5f, 0.5f)))))
        assertEquals(Color.RED, files.decode(drawn, 2048).getPixel(80, 50))
        // The corner stays transparent because createBitmap fills a new ARGB_8888 bitmap with
        // zero, which is transparent.
        assertEquals(Color.TRANSPARENT, files.decode(drawn, 2048).getPixel(0, 0))
    }
}
