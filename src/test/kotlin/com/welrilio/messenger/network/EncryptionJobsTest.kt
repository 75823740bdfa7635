package com.welrilio.messenger.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.DraftStore
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.socialSnapshot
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
        lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = StubServer.start(0)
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
    private val config get() = NetworkConfig.fromBuild()

    init {
        // Several accounts on one test device: a storage layout whose legacy owner is none of them gives each its own files.
        context.getSharedPreferences("account_storage_v1", 0).edit().putString("layout", JSONObject().put("version", 1)
            .put("legacyOwner", UUID.randomUUID().toString()).put("archives", JSONObject()).toString()).commit()
    }

    private inner class Device(val credential: DeviceCredential) {
        val id = credential.deviceId
        val http = HttpMessageTransport(config) { credential.authorizationHeader }
        val database = MessageDatabase(context, id)
        val transport = SocialMessageTransport(http, database, id, config.encryptionServerId)
        val repository = ChatRepository(database, DraftStore(context, id), syncEngine = SyncEngine(database, transport, id),
            directEncryption = transport.encryption, groupEncryption = transport.groupEncryption, changesLoader = transport::awaitChanges)
        val direct get() = database.socialSnapshot()!!.conversations.single { !it.isGroup && !it.isSelf }.conversationId

        fun sync() = runBlocking { transport.prepareSync(); repository.load() }

        fun message(chat: String, text: String, revision: Long?) =
            Message(UUID.randomUUID().toString(), text, System.currentTimeMillis(), MessageStatus.PENDING, id, true, conversationId = chat, sendRevision = revision)
    }

    private fun device(code: String, name: String) =
        Device(runBlocking { InviteClient(config, UUID.randomUUID().toString()).redeem(code, name, "fox").credential }).apply { sync() }

    /** Two devices that became contacts through an invite. */
    private fun contacts(): Pair<Device, Device> {
        val a = device(server.bootstrapInvite, "Аня")
        val code = runBlocking { InviteClient(config, a.id) { a.credential.authorizationHeader }.create(canInvite = false).code }
        val b = device(code, "Боря")
        a.sync()
        return a to b
    }

    /** The chat screen starts protection on one side; sync passes refresh both until neither changes. */
    private fun protect(a: Device, b: Device): String = runBlocking {
        val chat = a.direct
        a.repository.configureEncryption(chat, null, null, false)
        repeat(3) { b.transport.encryption.refresh(chat); a.transport.encryption.refresh(chat) }
        chat
    }

    /** What the server relays: the sealed payload under the message id. */
    private fun Device.seal(chat: String, text: String): RemoteMessage {
        val message = message(chat, text, database.socialSnapshot()!!.conversations.single { it.conversationId == chat }.sendRevision)
        val payload = transport.encryption.outgoing(message).toString()
        return RemoteMessage(1, message.clientId, id, payload, message.createdAtMillis, payloadType = "e2ee-v1")
    }

    @Test
    fun directChatIsProtectedCodesMatchAndVerificationIsKept() = runBlocking {
        val (a, b) = contacts()
        val chat = protect(a, b)
        val status = a.transport.encryption.status(chat)
        assertTrue(status.ready && b.transport.encryption.status(chat).ready)
        assertEquals(status.code, b.transport.encryption.status(chat).code)
        assertTrue(status.canVerify)
        a.repository.configureEncryption(chat, status.code, null, false)
        val restarted = DirectEncryption(a.database, config.encryptionServerId, a.id, a.http::request)
        assertFalse(restarted.status(chat).canVerify)
        assertTrue(b.transport.encryption.status(chat).canVerify)
    }

    @Test
    fun messageQueuedOnOneDeviceReachesTheOtherThroughTheChangeFeed() = runBlocking {
        val (a, b) = contacts()
        val chat = protect(a, b)
        listOf(a, b).forEach { it.repository.setAppVisible(true); it.repository.selectConversation(chat) }
        val cursor = b.repository.awaitChanges("")!!
        val changed = async(Dispatchers.IO) { b.repository.awaitChanges(cursor) }
        a.repository.updateDraft("через ленту")
        assertTrue(a.repository.enqueueDraft() && a.repository.syncNow())
        assertNotEquals(cursor, changed.await())
        assertTrue(b.repository.syncNow())
        assertEquals("через ленту", b.repository.messages.value.last().body)
    }

    @Test
    fun backgroundWorkerPassStoresWhatAContactSentToThisPhone() = runBlocking {
        val a = device(server.bootstrapInvite, "Аня")
        val code = InviteClient(config, a.id) { a.credential.authorizationHeader }.create(canInvite = false).code
        val phone = DeviceIdentity(context).id
        DeviceCredentialStore(context).save(InviteClient(config, phone).redeem(code, "Боря", "owl").credential)
        ActivationStore(context).markActivated("Боря", "owl")
        val network = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        a.sync()
        val chat = a.direct
        // The chat screen starts protection; the worker's passes answer for the phone until the message is through.
        a.repository.configureEncryption(chat, null, null, false)
        a.repository.selectConversation(chat)
        a.repository.updateDraft("в фоне")
        assertTrue(a.repository.enqueueDraft())
        repeat(3) { BackgroundMessageSync.run(context, config); a.repository.syncNow() }
        assertEquals("в фоне", MessageDatabase(context, phone).readTimeline(chat, 1).single().body)
    }

    @Test
    fun sealedMessageOpensOnThePeerOnceAndNotUnderAnotherKey() {
        val (a, b) = contacts()
        val chat = protect(a, b)
        val sealed = a.seal(chat, "привет")
        assertEquals("привет", b.transport.encryption.incoming(chat, sealed).payload)
        // A replay under another id, and a wire another context sealed, are refused.
        assertThrows(Exception::class.java) { b.transport.encryption.incoming(chat, sealed.copy(clientMessageId = UUID.randomUUID().toString())) }
        val (c, d) = contacts()
        val foreign = c.seal(protect(c, d), "чужое")
        assertThrows(Exception::class.java) { b.transport.encryption.incoming(chat, foreign.copy(senderDeviceId = a.id)) }
        // A call signal opens for the peer it was sealed for, and only as the kind it was sealed as.
        val (call, signal) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        val offer = a.transport.encryption.sealCall(chat, call, signal, "offer", "sdp")
        assertEquals("sdp", b.transport.encryption.openCall(chat, call, signal, "offer", a.id, offer).getString("data"))
        assertThrows(Exception::class.java) { b.transport.encryption.openCall(chat, call, signal, "answer", a.id, offer) }
    }

    @Test
    fun retryRecoversASessionWhoseLocalStateWasLost() = runBlocking {
        val (a, b) = contacts()
        val chat = protect(a, b)
        // The phone loses its protection state (as after a broken restore): status asks to repeat setup.
        a.database.writableDatabase.delete("social_metadata", "key = ?", arrayOf("e2ee:$chat"))
        a.repository.configureEncryption(chat, null, null, true)
        repeat(3) { b.transport.encryption.refresh(chat); a.transport.encryption.refresh(chat) }
        b.transport.encryption.status(chat).restartToken?.let { b.repository.configureEncryption(chat, null, it, false) }
        repeat(3) { b.transport.encryption.refresh(chat); a.transport.encryption.refresh(chat) }
        assertTrue(a.transport.encryption.status(chat).ready)
        assertEquals("снова", b.transport.encryption.incoming(chat, a.seal(chat, "снова")).payload)
    }

    @Test
    fun groupMessageOpensForEveryMember() = runBlocking {
        val (a, b) = contacts()
        val code = InviteClient(config, a.id) { a.credential.authorizationHeader }.create(canInvite = false).code
        val c = device(code, "Вера")
        a.http.request("POST", "/v2/social/operations", JSONObject().put("operationId", UUID.randomUUID().toString())
            .put("command", JSONObject().put("kind", "create").put("title", "Семья").put("memberDeviceIds", JSONArray().put(b.id).put(c.id))).toString())
        val members = listOf(a, b, c).onEach { it.sync() }
        val group = a.database.socialSnapshot()!!.conversations.single { it.isGroup }.conversationId
        // Sync passes prepare the group's outbox on every member until all offers, the welcome and the joins are through.
        repeat(4) { members.forEach { it.transport.prepareSync(); runCatching { it.transport.prepareOutbox(group) } } }
        members.forEach { assertTrue(it.transport.groupEncryption.status(group).ready) }
        val message = a.message(group, "всем", a.repository.sendRevision(a.database.socialSnapshot()!!.conversations.single { it.isGroup }))
        val payload = a.transport.groupEncryption.outgoing(message).toString()
        listOf(b, c).forEach {
            val remote = RemoteMessage(1, message.clientId, a.id, payload, message.createdAtMillis, payloadType = "e2ee-v1")
            assertEquals("всем", it.transport.groupEncryption.incoming(group, remote).payload)
        }
        assertNotNull(payload)
    }
}
