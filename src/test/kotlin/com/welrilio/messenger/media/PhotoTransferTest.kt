/*
 * Starts one stub server for the whole class, points the app at it through the messenger.serverUrl
 * system property, and installs the test keystore provider before any test. The test pairs two
 * devices in a protected chat. The first device enqueues a photo and syncs, then the second syncs.
 * The parsed message, the stored encrypted files on both sides and the decoded image width are
 * then compared.
 */
package com.welrilio.messenger.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.messenger.startStandIn
import com.welrilio.stubserver.StubServer
import java.io.File
import java.security.Security
import kotlinx.coroutines.runBlocking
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
            // startStandIn returns a running server whose url and bootstrapInvite the tests use.
            server = startStandIn()
            System.setProperty("messenger.serverUrl", server.url)
            // The keystore stand-in is bound to one Robolectric sandbox; this class runs in the native-graphics one.
            Security.removeProvider("AndroidKeyStore")
            TestKeyStore.install()
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            // Cleared so that classes run later do not reach a stopped server through the
            // property.
            System.clearProperty("messenger.serverUrl")
            // Removed again so the next class installs a provider from its own sandbox.
            Security.removeProvider("AndroidKeyStore")
            server.stop()
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun photoReachesThePeerEncryptedAndIntact() = runBlocking<Unit> {
        // a and b are the two devices and chat is the protected chat between them.
        val (a, b, chat) = ChatDevice.protectedPair(context, server.bootstrapInvite)
        val picked = File(context.cacheDir, "sea.png").apply {
            outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val photo = a.repository.preparePhoto(Uri.fromFile(picked), chat)
        // The caption is sent with spaces and is expected trimmed on the peer. Both enqueue and
        // sync must report true.
        assertTrue(a.repository.enqueuePhoto(photo, " у моря ", null) && a.repository.syncNow())
        b.repository.syncNow()
        val received = requireNotNull(Photo.parse(b.repository.messages.value.last().body))
        assertEquals(photo.id to "у моря", received.id to received.caption)
        // The encrypted files are byte-equal on both devices: the peer stores the sealed file as
        // it was uploaded.
        assertArrayEquals(PhotoFiles(context, a.id).bytes(photo), PhotoFiles(context, b.id).bytes(received))
        val plain = received.decrypt(NetworkConfig.fromBuild().encryptionServerId, PhotoFiles(context, b.id).bytes(received))
        // The decoded bitmap is 320 wide, as created, so the image survived the trip.
        assertEquals(320, BitmapFactory.decodeByteArray(plain, 0, plain.size).width)
    }
}
