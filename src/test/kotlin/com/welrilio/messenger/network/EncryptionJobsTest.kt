package com.welrilio.messenger.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.startStandIn
import com.welrilio.stubserver.StubServer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** End-to-end protection of direct chats and groups, as ChatRepository and the sync drive it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class EncryptionJobsTest {
    companion object {
        /**
         * Shared by every test in the class; set in startServer and stopped in stopServer.
         */
        lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = startStandIn()
            // Set before any test builds a config; stopServer clears it again before stopping the
            // server.
            System.setProperty("messenger.serverUrl", server.url)
            TestKeyStore.install()
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            System.clearProperty("messenger.serverUrl")
            server.stop()
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use builds a new config from the current properties.
     */
    private val config get() = NetworkConfig.fromBuild()

    /** Two contacts with their direct chat protected; the phone is neither of them. */
    private fun pair() = ChatDevice.protectedPair(context, server.bootstrapInvite, UUID.randomUUID().toString())

    /**
     * Builds a pending message with a fresh clientId, sent by this device to the chat; the
     * revision may be null.
     */
    private fun ChatDevice.message(chat: String, text: String, revision: Long?) =
        Message(UUID.randomUUID().toString(), text, System.currentTimeMillis(), MessageStatus.PENDING, id, true, conversationId = chat, sendRevision = revision)

    /** What the server relays: the sealed payload under the message id. */
    private fun ChatDevice.seal(chat: String, text: String): RemoteMessage {
        // single() throws unless exactly one conversation has this id; the message carries that
        // conversation's current send revision.
        val message = message(chat, text, database.socialSnapshot()!!.conversations.single { it.conversationId == chat }.sendRevision)
        val payload = transport.encryption.outgoing(message).toString()
        // The message's clientId becomes clientMessageId, and the receiver checks the payload
        // against it: the replay below fails after only that field is changed.
        return RemoteMessage(1, message.clientId, id, payload, message.createdAtMillis, payloadType = "e2ee-v1")
    }

    @Test
    fun directChatIsProtectedCodesMatchAndVerificationIsKept() = runBlocking {
        val (a, b, chat) = pair()
        val status = a.transport.encryption.status(chat)
        assertTrue(status.ready && b.transport.encryption.status(chat).ready)
        assertEquals(status.code, b.transport.encryption.status(chat).code)
        // Once the first device confirms the shared code, a DirectEncryption rebuilt over the same
        // database reports canVerify false, which shows the confirmation was stored; the second
        // device, which confirmed nothing, can still verify.
        assertTrue(status.canVerify)
        a.repository.configureEncryption(chat, status.code, null, false)
        val restarted = DirectEncryption(a.database, config.encryptionServerId, a.id, a.http::request)
        assertFalse(restarted.status(chat).canVerify)
        assertTrue(b.transport.encryption.status(chat).canVerify)
    }

    @Test
    fun messageQueuedOnOneDeviceReachesTheOtherThroughTheChangeFeed() = runBlocking {
        val (a, b, chat) = pair()
        // With an empty cursor the call returns the current position; !! fails the test if there
        // is none.
        val cursor = b.repository.awaitChanges("")!!
        // This long-poll runs on IO alongside the send, and it must return a cursor other than the
        // starting one.
        val changed = async(Dispatchers.IO) { b.repository.awaitChanges(cursor) }
        a.repository.updateDraft("через ленту")
        // && short-circuits, so syncNow runs only if the draft was queued.
        assertTrue(a.repository.enqueueDraft() && a.repository.syncNow())
        assertNotEquals(cursor, changed.await())
        assertTrue(b.repository.syncNow())
        // The second device has to sync before the message appears in its timeline.
        assertEquals("через ленту", b.repository.messages.value.last().body)
    }

    @Test
    fun backgroundWorkerPassStoresWhatAContactSentToThisPhone() = runBlocking {
        // This test puts two accounts on one context, so the layout is written first.
        ChatDevice.separateAccounts(context)
        val a = ChatDevice(context, server.bootstrapInvite).sync()
        val code = InviteClient(config, a.id) { a.credential.authorizationHeader }.create(canInvite = false).code
        val phone = DeviceIdentity(context).id
        // The phone redeems the first device's invite itself and stores the credential and
        // activation, so the background worker and ChatRepository.get act as the phone.
        DeviceCredentialStore(context).save(InviteClient(config, phone).redeem(code, "Боря", "owl").credential)
        ActivationStore(context).markActivated("Боря", "owl")
        val network = context.getSystemService(ConnectivityManager::class.java)!!
        // The shadowed active network is given internet capability before the worker passes run.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The first device resyncs to see its chat with the phone.
        a.sync()
        val chat = a.database.socialSnapshot()!!.conversations.single { !it.isGroup && !it.isSelf }.conversationId
        // The chat screen starts protection; the worker's passes answer for the phone until the message is through.
        a.repository.configureEncryption(chat, null, null, false)
        a.repository.selectConversation(chat)
        a.repository.updateDraft("в фоне")
        assertTrue(a.repository.enqueueDraft())
        // Three alternating rounds: a worker pass for the phone, then a sync on the first device.
        repeat(3) { BackgroundMessageSync.run(context, config); a.repository.syncNow() }
        // Reads the phone's own database directly and takes the last timeline entry.
        assertEquals("в фоне", MessageDatabase(context, phone).readTimeline(chat, 1).single().body)
        assertTrue(ChatRepository.get(context).syncNow()) // the phone's own pass, linked-browser step included, needs no retry
    }

    @Test
    fun sealedMessageOpensOnThePeerOnceAndNotUnderAnotherKey() {
        val (a, b, chat) = pair()
        val sealed = a.seal(chat, "привет")
        assertEquals("привет", b.transport.encryption.incoming(chat, sealed).payload)
        // A replay under another id, and a wire another context sealed, are refused.
        assertThrows(Exception::class.java) { b.transport.encryption.incoming(chat, sealed.copy(clientMessageId = UUID.randomUUID().toString())) }
        // A second, independent pair whose chat has keys of its own.
        val (c, _, other) = pair()
        val foreign = c.seal(other, "чужое")
        // A payload from the other pair is refused even when it is relabelled as sent by the first
        // device.
        assertThrows(Exception::class.java) { b.transport.encryption.incoming(chat, foreign.copy(senderDeviceId = a.id)) }
        // A call signal opens for the peer it was sealed for, and only as the kind it was sealed as.
        val (call, signal) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        // The call id, signal id and kind are all passed to both sealCall and openCall.
        val offer = a.transport.encryption.sealCall(chat, call, signal, "offer", "sdp")
        assertEquals("sdp", b.transport.encryption.openCall(chat, call, signal, "offer", a.id, offer).getString("data"))
        assertThrows(Exception::class.java) { b.transport.encryption.openCall(chat, call, signal, "answer", a.id, offer) }
    }

    @Test
    fun retryRecoversASessionWhoseLocalStateWasLost() = runBlocking {
        val (a, b, chat) = pair()
        // The phone loses its protection state (as after a broken restore): status asks to repeat setup.
        a.database.writableDatabase.delete("social_metadata", "key = ?", arrayOf("e2ee:$chat"))
        // The true flag asks for setup to be repeated; after refreshes, the second device shows a
        // restartToken and answers with it.
        a.repository.configureEncryption(chat, null, null, true)
        repeat(3) { b.transport.encryption.refresh(chat); a.transport.encryption.refresh(chat) }
        // let skips the restart if no token is shown; refreshes continue either way.
        b.transport.encryption.status(chat).restartToken?.let { b.repository.configureEncryption(chat, null, it, false) }
        repeat(3) { b.transport.encryption.refresh(chat); a.transport.encryption.refresh(chat) }
        assertTrue(a.transport.encryption.status(chat).ready)
        // A message sealed after recovery opens on the peer.
        assertEquals("снова", b.transport.encryption.incoming(chat, a.seal(chat, "снова")).payload)
    }

    @Test
    fun groupMessageOpensForEveryMember() = runBlocking {
        val (a, b) = pair()
        val code = InviteClient(config, a.id) { a.credential.authorizationHeader }.create(canInvite = false).code
        // The third device is built on the same context under a random phone, so its database is
        // separate.
        val c = ChatDevice(context, code).sync()
        // The group is created through the raw operations endpoint with a random operationId,
        // listing the other two devices as members.
        a.http.request("POST", "/v2/social/operations", JSONObject().put("operationId", UUID.randomUUID().toString())
            .put("command", JSONObject().put("kind", "create").put("title", "Семья").put("memberDeviceIds", JSONArray().put(b.id).put(c.id))).toString())
        val members = listOf(a, b, c).onEach { it.sync() }
        val group = a.database.socialSnapshot()!!.conversations.single { it.isGroup }.conversationId
        // Sync passes prepare the group's outbox on every member until all offers, the welcome and the joins are through.
        repeat(4) { members.forEach { it.transport.prepareSync(); runCatching { it.transport.prepareOutbox(group) } } }
        members.forEach { assertTrue(it.transport.groupEncryption.status(group).ready) }
        // The send revision comes from the repository for the group conversation.
        val message = a.message(group, "всем", a.repository.sendRevision(a.database.socialSnapshot()!!.conversations.single { it.isGroup }))
        val payload = a.transport.groupEncryption.outgoing(message).toString()
        listOf(b, c).forEach {
            // Each member receives the same payload as a RemoteMessage from the sender.
            val remote = RemoteMessage(1, message.clientId, a.id, payload, message.createdAtMillis, payloadType = "e2ee-v1")
            assertEquals("всем", it.transport.groupEncryption.incoming(group, remote).payload)
        }
        assertNotNull(payload)
    }
}
