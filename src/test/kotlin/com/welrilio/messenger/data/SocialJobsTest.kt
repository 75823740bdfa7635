/*
 * Runs social flows end to end against a LocalServer started once for the class. joined() redeems
 * the bootstrap invite for this phone, creates an invite for a second ChatDevice and syncs both,
 * and each test then drives ChatViewModel as the screens would. The view model's coroutines run on
 * the main looper, so network work goes through off(): the work runs on Dispatchers.IO while
 * until() keeps idling the looper and polling. Tests wait for state with until() rather than
 * asserting at once, because flow updates land only after the looper turns.
 */
package com.welrilio.messenger.data

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.internetRoute
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.stickers.StickerCatalog
import com.welrilio.messenger.ui.BuiltInGroupAvatars
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Groups, chat deletion and contacts as the app's screens issue them through ChatViewModel, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val phone get() = DeviceIdentity(context).id

    /** This phone joins as Боря and invites Аня, a stand-in phone with its own files; the chat screen's model then syncs. */
    private fun joined(): Pair<ChatViewModel, ChatDevice> {
        // The key store, account separation and internet route are set before any client or device
        // is built.
        TestKeyStore.install()
        ChatDevice.separateAccounts(context)
        internetRoute()
        val config = NetworkConfig.fromBuild()
        // Redeems the server's bootstrap invite for this phone; saving the credential and marking
        // activation lets the later invite client and the view model act as that account.
        val redeemed = off { InviteClient(config, phone).redeem(server.bootstrapInvite, "Боря", "owl") }
        DeviceCredentialStore(context).save(redeemed.credential)
        ActivationStore(context).markActivated(redeemed.displayName, redeemed.avatarId)
        // This client sends the saved authorization header to create an invite code, which a new
        // ChatDevice receives before its first sync.
        val code = off { InviteClient(config, phone) { redeemed.credential.authorizationHeader }.create(false).code }
        val anya = off { ChatDevice(context, code).sync() }
        val model = ChatViewModel(context)
        off { model.repository.syncNow(true) }
        return model to anya
    }

    /** Runs the main looper, as the screen's frames would, until [read] gives a value. */
    private fun <T : Any> until(read: () -> T?): T {
        // Each round idles the main looper and then polls; 400 rounds with 50 ms sleeps give
        // roughly 20 seconds before "timed out", and a non-null read returns straight from the
        // loop.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); read()?.let { return it }; Thread.sleep(50) }
        error("timed out")
    }

    /** Runs [block] off the main thread while the main looper turns: the model's own coroutines live there. */
    private fun <T> off(block: suspend () -> T): T {
        // The block runs async on IO while this thread keeps turning the looper; awaiting right
        // away would hold the looper the block may need. Once the block is done, runBlocking just
        // unwraps the result and rethrows a failure, which is how the note checks below see their
        // exceptions.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        until { result.takeIf { it.isCompleted } }
        return runBlocking { result.await() }
    }

    @Test
    fun createdGroupShowsItsDetailsAndMembersOnBothPhones() {
        val (model, anya) = joined()
        model.socialCommand(JSONObject().put("kind", "create").put("title", "Дача").put("avatarId", BuiltInGroupAvatars.default.id)
            .put("memberDeviceIds", JSONArray(listOf(anya.id))))
        // The create command names only the second device; the group shows up with role owner and
        // two members, this phone included, and the second device later sees the same title and
        // id.
        val group = until { model.socialConversations.value.firstOrNull { it.isGroup } }
        assertEquals("Дача" to "owner", group.title to group.role)
        val members = until { model.groupMembers.value[group.conversationId]?.takeIf { it.size == 2 } }
        assertEquals(setOf(phone, anya.id), members.map { it.deviceId }.toSet())
        val seen = off { anya.sync() }.database.socialSnapshot()!!.conversations.single { it.isGroup }
        assertEquals("Дача" to group.conversationId, seen.title to seen.conversationId)
    }

    @Test
    fun deletedChatLeavesThisPhoneOnlyAndStaysGoneAfterSync() {
        val (model, anya) = joined()
        val chat = until { model.socialChatList.value?.firstOrNull { !it.isGroup && !it.isSelf } }.conversationId
        model.deleteConversationLocally(chat)
        // Each poll fails at once if socialCommandError is set, and ends when this phone marks the
        // chat hidden.
        until { model.socialCommandError.value?.let(::error); model.socialChatList.value!!.single { it.conversationId == chat }.takeIf { it.hidden } }
        off { model.repository.syncNow(true) }
        assertTrue(model.socialChatList.value!!.single { it.conversationId == chat }.hidden)
        // Another sync keeps the chat hidden here, while the second device's list still shows it.
        assertTrue(off { anya.sync() }.repository.socialChatList.value!!.single { it.conversationId == chat }.let { !it.hidden })
    }

    @Test
    fun contactShowsInTheListAndKeepsItsPrivateNote() {
        val (model, anya) = joined()
        val contact = until { model.socialSnapshot.value?.contacts?.firstOrNull { it.status == "accepted" } }
        assertEquals(anya.id to "Аня", contact.participant.deviceId to contact.participant.displayName)
        val chat = model.socialChatList.value!!.single { !it.isGroup && !it.isSelf }
        assertEquals(chat.conversationId, contact.conversationId)
        off { model.saveContactNote(phone, anya.id, " соседка ") }
        off { model.repository.syncNow(true) }
        val noted = model.socialSnapshot.value!!.contacts.single { it.participant.deviceId == anya.id }
        assertEquals("соседка", noted.note)
        // The saved note is trimmed and found by a query that differs in case; a two-line note, or
        // a note on this phone itself, throws.
        assertTrue(noted.matchesContactQuery("СОСЕД"))
        assertThrows(IllegalArgumentException::class.java) { off { model.saveContactNote(phone, anya.id, "две\nстроки") } }
        assertThrows(IllegalArgumentException::class.java) { off { model.saveContactNote(phone, phone, "я") } }
    }

    @Test
    fun stickerFromThePanelReachesTheContactAsThatSticker() {
        val (model, anya) = joined()
        val chat = until { model.socialChatList.value?.firstOrNull { !it.isGroup && !it.isSelf } }.conversationId
        model.selectConversation(chat)
        // Аня's phone starts the chat's protection; both sides' syncs answer it until this phone shows it ready.
        off { anya.repository.configureEncryption(chat, null, null, false) }
        // until() wraps off(), so every poll runs a sync on both phones before reading this
        // phone's encryption state.
        until { off { model.repository.syncNow(true); anya.repository.syncNow() }; model.encryption.value[chat]?.takeIf { it.ready } }
        val sticker = off { StickerCatalog.get(context) }.packs.first().items.first()
        model.sendSticker(sticker)
        // The first sticker of the first pack is sent; the wait fails on a draft save error and
        // ends once the message leaves PENDING.
        until { model.repository.draftSaveError.value?.let(::error); model.messages.value.firstOrNull { Sticker.from(it) == sticker && it.status != MessageStatus.PENDING } }
        val got = until { off { anya.repository.syncNow() }; anya.database.readTimeline(chat, 1).firstOrNull() }
        assertEquals(sticker, Sticker.from(got))
    }

    /**
     * Native graphics mode lets Bitmap.compress write a real PNG.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoChosenInTheComposerIsSentAndListedByTheChatsGallery() {
        val (model, anya) = joined()
        val chat = until { model.socialChatList.value?.firstOrNull { !it.isGroup && !it.isSelf } }.conversationId
        model.selectConversation(chat)
        off { anya.repository.configureEncryption(chat, null, null, false) }
        until { off { model.repository.syncNow(true); anya.repository.syncNow() }; model.encryption.value[chat]?.takeIf { it.ready } }
        // A 320 by 200 PNG written to the cache directory is the file passed to choosePhotos.
        val picked = File(context.cacheDir, "sea.png").apply {
            outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        model.choosePhotos(listOf(Uri.fromFile(picked)), chat)
        // The batch is ready only after choosePhotos returns, so the test waits for a selected
        // photo, failing on any photoError, before sending.
        val draft = until { model.photoError.value?.let(::error); model.photoBatch.value.selected }.photo
        model.sendPhotos()
        val sent = until { model.photoError.value?.let(::error); model.messages.value.firstOrNull { Photo.from(it)?.id == draft.id && it.status != MessageStatus.PENDING } }
        // A database opened fresh for this phone lists the sent photo as the gallery's current
        // item, and the second device receives a photo with the same id.
        assertEquals(draft.id, off { MessageDatabase(context, phone).readGalleryPhotos(Photo.from(sent)!!) }.current?.id)
        val got = until { off { anya.repository.syncNow() }; anya.database.readTimeline(chat, 1).firstOrNull() }
        assertEquals(draft.id, Photo.from(got)?.id)
    }

    companion object {
        /**
         * One LocalServer runs for every test in the class; server reads its stub, which holds the
         * bootstrap invite.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
