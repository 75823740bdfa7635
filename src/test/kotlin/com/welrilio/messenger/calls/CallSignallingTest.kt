package com.welrilio.messenger.calls

import android.content.Context
import android.content.ContextWrapper
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.messenger.network.TransportException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Call signals as AudioCalls sends them through its CallClient: sealed for the chat, relayed, opened on the other phone. */
@RunWith(RobolectricTestRunner::class)
class CallSignallingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = TestKeyStore.install()

    /** This phone signed in as [device], as the app keeps it, and its call client. */
    private fun client(phone: Context, device: ChatDevice): CallClient {
        DeviceIdentity(phone).run { if (id != device.id) adoptRecovered(id, device.id) }
        DeviceCredentialStore(phone).save(device.credential)
        return CallClient(phone)
    }

    /** The contact's phone beside this one: its own device id and credential, the same app files otherwise. */
    private val peerPhone = object : ContextWrapper(context) {
        override fun getSharedPreferences(name: String, mode: Int) =
            super.getSharedPreferences(if (name.startsWith("device_")) "peer-$name" else name, mode)
    }

    /** The newest signal of the only listed call, opened. */
    private suspend fun CallClient.latest(kind: String) = list().single().let { call ->
        val signal = call.getJSONArray("signals").objects().last()
        assertEquals(kind, signal.getString("kind"))
        open(call, signal).getString("data")
    }

    @Test
    fun offerRingsAnswerReturnsAndEndReachesTheCallee() = runBlocking {
        val (a, b, chat) = ChatDevice.protectedPair(context, server.bootstrapInvite)
        val phone = client(context, a)
        val peer = client(peerPhone, b)
        val call = UUID.randomUUID().toString()
        phone.send(chat, call, call, "offer", "sdp-a")
        assertEquals("sdp-a", peer.latest("offer"))
        peer.send(chat, call, UUID.randomUUID().toString(), "answer", "sdp-b")
        assertEquals("sdp-b", phone.latest("answer"))
        phone.send(chat, call, UUID.randomUUID().toString(), "end")
        assertEquals("", peer.latest("end"))
    }

    /** Once the phone rejoins under a new device id, the old client signs no more requests and says so. */
    @Test
    fun clientOfReplacedDeviceNeedsSignIn() = runBlocking {
        val device = ChatDevice(context, server.bootstrapInvite, DeviceIdentity(context).id)
        val phone = client(context, device)
        DeviceIdentity(context).replaceIfCurrent(device.id)
        val error = assertThrows(TransportException::class.java) { runBlocking { phone.list() } }
        assertTrue(error.authenticationRequired && !error.retryable)
    }

    companion object {
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}
