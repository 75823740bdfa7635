package com.welrilio.messenger.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.DraftStore
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SocialMessageTransport
import com.welrilio.messenger.network.SyncEngine
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.stubserver.StubServer
import java.io.File
import java.security.Security
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A photo sent in a protected chat: the sync uploads its encrypted file, and the peer's sync downloads and checks it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTransferTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = StubServer.start(0)
            System.setProperty("messenger.serverUrl", server.url)
            // The keystore stand-in is bound to one Robolectric sandbox; this class runs in the native-graphics one.
            Security.removeProvider("AndroidKeyStore")
            TestKeyStore.install()
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            System.clearProperty("messenger.serverUrl")
            Security.removeProvider("AndroidKeyStore")
            server.stop()
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun photoReachesThePeerEncryptedAndIntact() = runBlocking<Unit> {
        val (a, b, chat) = ChatDevice.protectedPair(context, server.bootstrapInvite)
        val picked = File(context.cacheDir, "sea.png").apply {
            outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val photo = a.repository.preparePhoto(Uri.fromFile(picked), chat)
        assertTrue(a.repository.enqueuePhoto(photo, " у моря ", null) && a.repository.syncNow())
        b.repository.syncNow()
        val received = requireNotNull(Photo.parse(b.repository.messages.value.last().body))
        assertEquals(photo.id to "у моря", received.id to received.caption)
        assertArrayEquals(PhotoFiles(context, a.id).bytes(photo), PhotoFiles(context, b.id).bytes(received))
        val plain = received.decrypt(NetworkConfig.fromBuild().encryptionServerId, PhotoFiles(context, b.id).bytes(received))
        assertEquals(320, BitmapFactory.decodeByteArray(plain, 0, plain.size).width)
    }
}

/** One account's chat stack as the app builds it: database, transport with its encryption, repository. */
internal class ChatDevice(context: Context, code: String, phone: String = UUID.randomUUID().toString()) {
    private val config = NetworkConfig.fromBuild()
    val credential = runBlocking { InviteClient(config, phone).redeem(code, "Аня", "fox").credential }
    val id = credential.deviceId
    val http = HttpMessageTransport(config) { credential.authorizationHeader }
    val database = MessageDatabase(context, id)
    val transport = SocialMessageTransport(http, database, id, config.encryptionServerId)
    val repository = ChatRepository(database, DraftStore(context, id), syncEngine = SyncEngine(database, transport, id),
        directEncryption = transport.encryption, groupEncryption = transport.groupEncryption, changesLoader = transport::awaitChanges)

    fun sync() = apply { runBlocking { transport.prepareSync(); repository.load() } }

    companion object {
        /** This phone and the contact it invited, with their direct chat protected and open on both. */
        fun protectedPair(context: Context, invite: String): Triple<ChatDevice, ChatDevice, String> = runBlocking {
            // Two accounts on one test device, each with its own files.
            context.getSharedPreferences("account_storage_v1", 0).edit().putString("layout", JSONObject().put("version", 1)
                .put("legacyOwner", UUID.randomUUID().toString()).put("archives", JSONObject()).toString()).commit()
            val a = ChatDevice(context, invite, DeviceIdentity(context).id).sync()
            val b = ChatDevice(context, InviteClient(NetworkConfig.fromBuild(), a.id) { a.credential.authorizationHeader }.create(canInvite = false).code).sync()
            a.sync()
            val chat = a.database.socialSnapshot()!!.conversations.single { !it.isGroup && !it.isSelf }.conversationId
            a.repository.configureEncryption(chat, null, null, false)
            repeat(3) { b.transport.encryption.refresh(chat); a.transport.encryption.refresh(chat) }
            listOf(a, b).forEach { it.repository.setAppVisible(true); it.repository.selectConversation(chat) }
            Triple(a, b, chat)
        }
    }
}
