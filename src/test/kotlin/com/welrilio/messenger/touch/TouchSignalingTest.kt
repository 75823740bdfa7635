/*
 * Checks touch signaling against the stub server with real chat encryption.
 * ChatDevice.protectedPair builds the phone and its peer with a protected direct chat, and the
 * phone's credential is saved before TouchSignaling is built from the context. The peer acts
 * through raw HTTP and its own encryption objects. An offer goes from the phone to the peer and an
 * answer comes back, each sealed for the chat and opened with its keys.
 */
package com.welrilio.messenger.touch

import com.welrilio.messenger.data.objects
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.messenger.startStandIn
import com.welrilio.stubserver.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Touch signals as TouchSessions sends them: sealed for the chat, relayed by the server, opened only with the chat's keys. */
@RunWith(RobolectricTestRunner::class)
class TouchSignalingTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = startStandIn()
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

    @Test
    fun sealedOfferAndAnswerCrossTheServer() = runBlocking {
        val (phone, peer, chat) = ChatDevice.protectedPair(context, server.bootstrapInvite)
        // The credential is saved before TouchSignaling is built from the same context.
        DeviceCredentialStore(context).save(phone.credential)
        val touch = TouchSignaling(context)
        // The peer has its touch screen open, so the invitation may ring there.
        peer.http.request("POST", "/v2/touch/presence", "{\"version\":2}")
        val session = UUID.randomUUID().toString()
        // The session id also serves as the offer's signal id.
        touch.send(chat, session, session, "offer", "sdp-a")
        // Takes the first call in the peer's listing and the first signal in it as the offer.
        val call = JSONObject(peer.http.request("GET", "/v2/touch", null)).getJSONArray("calls").getJSONObject(0)
        val offer = call.getJSONArray("signals").getJSONObject(0)
        // The sealed payload is JSON, and its opened data is JSON too, with the offer in its sdp
        // field.
        val opened = JSONObject(peer.transport.encryption.openCall(chat, session, session, "offer", phone.id, JSONObject(offer.getString("payload"))).getString("data"))
        assertEquals("sdp-a", opened.getString("sdp"))
        // The peer's answer, sealed by its own keys, opens on this phone.
        val answer = UUID.randomUUID().toString()
        // The answer reuses the opened object with only sdp replaced, so any other fields go back
        // unchanged.
        val sealed = peer.transport.encryption.sealCall(chat, session, answer, "answer", opened.put("sdp", "sdp-b").toString())
        peer.http.request("POST", "/v2/touch/$session/signals", JSONObject().put("signalId", answer).put("kind", "answer").put("payload", sealed.toString()).toString())
        val active = touch.listActive(session).single { it.getString("id") == session }
        // On the phone, open returns the answer's sdp directly.
        assertEquals("sdp-b", touch.open(active, active.getJSONArray("signals").objects().single { it.getString("kind") == "answer" }))
        touch.close()
    }
}
