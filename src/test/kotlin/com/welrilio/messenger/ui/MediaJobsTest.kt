/*
 * Robolectric UI tests in which a second account, driven directly through its ChatDevice, sends
 * photos, a music file and gestures into a direct chat, and this phone's Compose UI is checked for
 * the result. Each test except pickedVideoStartsItsExport and refusedOriginalPhotoSaysWhy acts
 * through withAnya. withAnya creates the second device, makes an invite, joins through the
 * welcome, opens the chat and waits until encryption shows as on. syncsUntil then drives that
 * device's sync and wakes this phone's scheduler until a UI or storage condition holds. Work on
 * the other device runs through off so the main looper keeps turning, and settle resets shared
 * state after each test.
 */
package com.welrilio.messenger.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import java.io.File
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import com.welrilio.messenger.media.PhotoSendSettings
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.junit.Assert.assertArrayEquals
import org.robolectric.Shadows.shadowOf
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import com.welrilio.messenger.waitRunningMain
import org.junit.After
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncScheduler
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** What a contact sends to this phone's chat: view-once photos, cassettes and gestures, from the launcher on. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    /**
     * An empty rule: launchApp starts the activity, and the rule only queries and drives the
     * Compose content it shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Passed to Photo.encrypt and Music.encrypt when the other device seals media for the chat.
     */
    private val serverId = NetworkConfig.fromBuild().encryptionServerId

    /**
     * Waits up to 20 s for at least one node in the merged tree to match; waitUntil throws on
     * timeout, which fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A single check that does not wait, used as the condition for syncsUntil and
     * closeGestureIfShown.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Closes the gesture overlay if it is still up. Its frames wait for the test's clock, so while the clock stands it
     * can't close itself between the question and the click; once the clock runs again, it is gone either way.
     */
    private fun closeGestureIfShown() {
        val close = hasTestTag("gesture-close")
        compose.mainClock.autoAdvance = false
        if (shown(close)) compose.onNode(close).performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.autoAdvance = true
        compose.waitUntil(20_000) { !shown(close) }
    }

    /** Runs [block] off the main thread while the main looper turns: Аня's repository posts to it. */
    private fun <T> off(block: suspend () -> T): T {
        // The block starts on the IO dispatcher, so it never holds the main thread that
        // waitRunningMain keeps turning until the block completes; if the block throws, await
        // rethrows the exception here.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        compose.waitRunningMain(60_000) { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** Аня's stand-in phone takes its part, as its own sync would, and this phone is told the server changed, until [done]. */
    private fun ChatDevice.syncsUntil(chat: String, done: () -> Boolean) {
        // Up to 20 rounds, each followed by a wait of up to 2 s, so roughly 40 s plus sync time
        // pass before the error.
        repeat(20) {
            // Through the transport, as ChatJobsTest's peers do: the process's sync coordinator runs one sync at a time.
            off {
                transport.prepareSync()
                runCatching { transport.prepareOutbox(chat) }
                // Sends at most 10 pending messages per round; a message is marked sent only when
                // send returns a sequence, so any other message stays pending for the next round.
                database.readPending(10, emptySet()).forEach { m -> transport.send(m, id)?.sequence?.let { database.markSent(m.clientId, it) } }
                // Pulls the chat from the stored cursor and stores the page with its next cursor,
                // so later rounds fetch only newer messages.
                transport.sync(chat, database.readSyncCursor(chat)).let { database.applyRemotePage(chat, it.messages, it.nextCursor, id) }
            }
            // Wakes this phone's sync so it fetches what the other device just sent.
            SyncScheduler.serverChanged()
            // A timeout from waitRunningMain is caught by runCatching, so the loop starts another
            // round instead of failing.
            if (runCatching { compose.waitRunningMain(2_000, done) }.isSuccess) return
        }
        error("timed out")
    }

    /** Аня invites this phone; it joins through the welcome and opens her chat once both phones protect it. */
    private fun withAnya(then: ActivityScenario<Activity>.(ChatDevice, String) -> Unit) {
        ChatDevice.separateAccounts(context)
        // The other device registers on the class's local server with its bootstrap invite.
        val anya = ChatDevice(context, server.bootstrapInvite)
        val code = runBlocking { InviteClient(NetworkConfig.fromBuild(), anya.id) { anya.credential.authorizationHeader }.create(false).code }
        launchApp().use { scenario ->
            compose.joinWith(code)
            // After the join, the other device syncs and takes its first direct, non-self
            // conversation: the one with this phone. first throws if there is none.
            val chat = off { anya.sync() }.database.socialSnapshot()!!.conversations.first { !it.isGroup && !it.isSelf }.conversationId
            waitFor(hasTestTag("chat-row-$chat"))
            compose.onNodeWithTag("chat-row-$chat").performSemanticsAction(SemanticsActions.OnClick)
            // Matches the chat header's encryption node only once its state description reads as
            // turned on.
            val protectedChat = hasTestTag("direct-encryption") and hasStateDescription("Сквозное шифрование включено")
            // The other device keeps syncing until this phone shows the chat as protected, so the
            // tests' sends find both phones ready.
            anya.syncsUntil(chat) { shown(protectedChat) }
            // The test body runs with the scenario as receiver, so picks and onActivity work
            // inside it.
            scenario.then(anya, chat)
        }
    }

    /**
     * A getter, so each read builds a fresh 32×20 ARGB bitmap and encodes it as PNG at quality
     * 100. A test that compares bytes later keeps one read in a local, as
     * contactsPhotoIsSavedAndSharedFromTheViewer does.
     */
    private val png get() = ByteArrayOutputStream().also { Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** Аня sends a 32×20 PNG [png] to [chat]. */
    private fun ChatDevice.sendsPhoto(chat: String, png: ByteArray, viewOnce: Boolean = false) {
        // The 32 and 20 passed here must match the PNG's size. A fresh random UUID string is
        // generated on each call.
        val (photo, sealed) = Photo.encrypt(serverId, chat, id, UUID.randomUUID().toString(), png, 32, 20, "image/png", viewOnce = viewOnce)
        // The sealed bytes are saved under the other device's own files before its repository
        // queues the message.
        PhotoFiles(context, id).save(photo, sealed)
        // The photo is only queued here; it reaches the server during the next syncsUntil round.
        off { repository.enqueuePhoto(photo, "", null, viewOnce = viewOnce) }
    }

    /**
     * A closed app's last sync passes end before the next test: see settleSyncs. FileProvider keeps the first
     * folders it resolved for the sandbox's life; each test's app has folders of its own.
     */
    @After fun settle() {
        settleSyncs()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Native graphics, so Bitmap encoding and decoding run for real on this host.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun contactsViewOncePhotoOpensOnce() = withAnya { anya, chat ->
        anya.sendsPhoto(chat, png, viewOnce = true)
        // The view-once bubble shows only this button until it is opened.
        anya.syncsUntil(chat) { shown(hasText("Открыть один раз")) }
        // Opening it shows the photo in a dialog, after which the bubble reads as viewed.
        compose.onNodeWithText("Открыть один раз").performClick()
        waitFor(isDialog())
        waitFor(hasText("Фото просмотрено"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun contactsPhotoIsSavedAndSharedFromTheViewer() = withAnya { anya, chat ->
        val bytes = png
        anya.sendsPhoto(chat, bytes)
        anya.syncsUntil(chat) { shown(hasContentDescription("Фото")) }
        compose.onNode(hasContentDescription("Фото")).performClick()
        // The save button is enabled only once the viewer has the photo ready.
        waitFor(hasTestTag("save-photo") and isEnabled())
        compose.onNodeWithTag("save-photo").performClick()
        waitFor(hasText("Сохранено в галерею"))
        compose.onNodeWithTag("share-photo").performClick()
        // The shadow records activities started from the application context.
        val started = shadowOf(context as Application)
        // peek leaves the intent in the queue, so the next line can still take it.
        compose.waitRunningMain(20_000) { started.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        val shared = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", shared.type)
        // Reads the shared content URI back. The bytes must equal the PNG the other device sealed,
        // so the share hands over the decrypted file unchanged.
        assertArrayEquals(bytes, context.contentResolver.openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.use { it.readBytes() })
    }

    /** Picks [file] through attach → «Фото и видео», as the system's photo picker would hand it back. */
    private fun ActivityScenario<Activity>.picks(file: File) {
        compose.onNodeWithTag("attach-photo").performClick()
        compose.onNodeWithTag("noise-photo").performClick()
        onActivity {
            // The activity-for-result intent the attach tap started.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            // The system's photo picker, asked for photos and videos alike.
            assertEquals(null, picker.type)
            // Hands back a FileProvider URI for the file under the app's fileprovider authority.
            // The file must lie in a folder that this provider serves, or getUriForFile throws.
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(it, "${it.packageName}.fileprovider", file)))
        }
    }

    /**
     * The shadow makes any path passed to setDataSource read the metadata stored under "picked".
     */
    @Test @Config(shadows = [PickedClipRetriever::class])
    fun pickedVideoStartsItsExport() = withAnya { _, _ ->
        val clip = File(context.cacheDir, "video-shares/clip.mp4").apply { parentFile!!.mkdirs() }
        // A real MP4 (one 1280×720 H.263 frame), written by Media3's own muxer.
        Mp4Muxer.Builder(FileOutputStream(clip)).build().use { muxer ->
            val track = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H263).setWidth(1280).setHeight(720).build())
            // One 64-byte zeroed sample at time 0, flagged as a key frame, is enough for the muxer
            // to write a valid track.
            muxer.writeSampleData(track, ByteBuffer.wrap(ByteArray(64)), BufferInfo(0, 64, C.BUFFER_FLAG_KEY_FRAME))
        }
        // What the platform would read from the clip's copy: Robolectric reads no file.
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "42000", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1280",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "720", MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to "yes").forEach { (key, value) ->
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("picked"), key, value)
        }
        // The copy the app makes is read through PickedClipRetriever, so it reports 42 s at
        // 1280×720 with video.
        picks(clip)
        waitFor(hasTestTag("video-send-sheet"))
        // The export began (Media3 logs its start); it then stops at GL and the decoder, which this host lacks.
        waitFor(hasText("Не удалось подготовить видео. Выбери другой файл"))
        // Media3's transformer logs a message starting with "Init" when an export begins.
        assertTrue(ShadowLog.getLogsForTag("TransformerInternal").any { it.msg.startsWith("Init") })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun refusedOriginalPhotoSaysWhy() {
        // Set before the app launches, so the picked file is handled with compression off.
        PhotoSendSettings(context).compress = false
        withAnya { _, _ ->
            val webp = ByteArrayOutputStream().also { Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, it) }
            // A lossless WEBP is written and picked as a photo; with compression off it is
            // refused.
            picks(File(context.cacheDir, "video-shares/photo.webp").apply { parentFile!!.mkdirs(); writeBytes(webp.toByteArray()) })
            waitFor(hasText("Фото не прикрепилось"))
            waitFor(hasText("Без сжатия можно отправить JPEG или PNG. Для этого формата включи сжатие в настройках."))
        }
    }

    @Test
    fun contactsGestureIsListedAmongTheChatsMaterials() = withAnya { anya, chat ->
        val toast = GestureEvent(UUID.randomUUID().toString(), GestureKind.TOAST)
        off { anya.repository.enqueueGesture(chat, anya.id, toast) }
        anya.syncsUntil(chat) { shown(hasTestTag("accept-gesture-${toast.gestureId}")) }
        // The overlay would otherwise cover the chat details button.
        closeGestureIfShown()
        compose.onNodeWithTag("open-chat-details").performClick()
        waitFor(hasTestTag("contact-materials"))
        // The materials entry may lie below the visible part of the details, so it is scrolled
        // into view first.
        compose.onNodeWithTag("contact-materials").performScrollTo().performClick()
        // Matches the gesture's name only inside the materials list.
        waitFor(hasText("Чокнуться") and hasAnyAncestor(hasTestTag("chat-materials-list")))
    }

    @Test
    fun contactsCassetteDownloadsAndJoinsShumotekaFromItsBubble() = withAnya { anya, chat ->
        val (music, sealed) = Music.encrypt(serverId, chat, anya.id, ByteArray(4000) { it.toByte() }, 3000, "audio/mpeg", "Звезда", "Кино")
        PhotoFiles(context, anya.id).save(music, sealed)
        // What the platform's decoder would read from the track.
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "3000", MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to "yes",
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "audio/mpeg").forEach { (key, value) ->
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("MediaDataSource"), key, value)
        }
        // The message body comes from the sealed music, with the same message id.
        off { anya.repository.enqueueStructured(music.body(), music.messageId, chat, anya.id, null) }
        // Waits on storage rather than the UI: this phone's files hold the track once it has
        // downloaded.
        anya.syncsUntil(chat) { PhotoFiles(context).exists(music) }
        // The button may sit in the bubble's merged node: it is found in the unmerged tree.
        val add = hasTestTag("cassette-add-to-shumoteka")
        compose.waitUntil(20_000) { compose.onAllNodes(add, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(add, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasContentDescription("Убрать из Шумотеки"))
        // The library must hold exactly one entry, and it must be this cassette.
        assertEquals(MusicSelection(music).key, Shumoteka.get(context).entries.value.single().key)
    }

    @Test
    fun receivedGestureIsAcceptedAndTheContactSeesIt() = withAnya { anya, chat ->
        val gesture = GestureEvent(UUID.randomUUID().toString(), GestureKind.TOAST)
        off { anya.repository.enqueueGesture(chat, anya.id, gesture) }
        val accept = hasTestTag("accept-gesture-${gesture.gestureId}")
        // The accept button appears once the gesture has synced to this phone.
        anya.syncsUntil(chat) { shown(accept) }
        // The gesture plays over the chat first.
        closeGestureIfShown()
        compose.onNode(accept).performSemanticsAction(SemanticsActions.OnClick)
        // This phone shows the accepted state.
        waitFor(hasText("Чокнулись"))
        // Re-read on each call, so every check sees the other device's latest timeline; the
        // gesture id doubles as the entry's client id.
        val original = { anya.database.readTimeline(chat, 20).single { it.clientId == gesture.gestureId } }
        // The other device keeps syncing until the acceptance reaches its copy of the message.
        anya.syncsUntil(chat) { original().gestureAcceptance != null }
        // On the other device the acceptance counts as not its own, since this phone made it.
        assertFalse(original().gestureAcceptance!!.own)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun reactionShowsOnContactsPhoto() = withAnya { anya, chat ->
        anya.sendsPhoto(chat, png)
        anya.syncsUntil(chat) { shown(hasContentDescription("Фото")) }
        // A long click opens the message's action menu.
        compose.onNode(hasContentDescription("Фото")).performTouchInput { longClick() }
        compose.onNodeWithTag("message-action-like").performClick()
        // true searches the unmerged tree, where the reaction's author row keeps its own tag.
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("reaction-authors-HEART"), true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Robolectric reads no metadata from a file: every path reads as the picked clip's. */
    @Implements(MediaMetadataRetriever::class)
    class PickedClipRetriever : ShadowMediaMetadataRetriever() {
        /**
         * Ignores the given path, so the app's copy of the clip reads the metadata the test
         * registered.
         */
        @Implementation override fun setDataSource(path: String) = super.setDataSource(DataSource.toDataSource("picked"))
    }

    companion object {
        /**
         * One LocalServer serves the whole class; it starts before the first test and stops after
         * the last.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
