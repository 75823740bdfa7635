package com.welrilio.messenger.calls

import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.stubserver.StubServer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Call signals through the server stand-in: the caller's offer reaches the callee's call list, the answer the caller's. */
@RunWith(RobolectricTestRunner::class)
class CallSignallingTest {
    private val server = StubServer.start(0)
    private val config = NetworkConfig(server.url)

    @After
    fun stop() = server.stop()

    private fun device(invite: String): Pair<String, HttpMessageTransport> {
        val id = UUID.randomUUID().toString()
        val secret = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        HttpMessageTransport(config) { "" }.request("POST", "/v2/invites/redeem", JSONObject().put("code", invite)
            .put("displayName", id.take(8)).put("avatarId", "cat").put("deviceId", id).put("secret", secret).toString())
        return id to HttpMessageTransport(config) { "Bearer $id.$secret" }
    }

    @Test
    fun offerAndAnswerReachTheOtherSide() = runBlocking {
        val (caller, a) = device(server.bootstrapInvite)
        val (_, b) = device(JSONObject(a.request("POST", "/v1/invites", "{}")).getString("code"))
        val chat = JSONObject(a.request("GET", "/v2/conversations", null)).getJSONArray("conversations").getJSONObject(0).getString("conversationId")
        val id = UUID.randomUUID().toString()
        a.request("POST", "/v2/direct/$chat/calls", JSONObject().put("callId", id).put("payload", "{\"offer\":1}").toString())
        val ringing = CallListCache { b.conditionalCallList(it) }.list().single()
        assertEquals(chat, ringing.getString("conversationId"))
        val offer = ringing.getJSONArray("signals").getJSONObject(0)
        assertEquals(listOf(id, "offer", caller), listOf(offer.getString("id"), offer.getString("kind"), offer.getString("sender")))
        b.request("POST", "/v2/calls/$id/signals", JSONObject().put("signalId", UUID.randomUUID().toString()).put("kind", "answer")
            .put("payload", "{\"answer\":1}").toString())
        val answered = CallListCache { a.conditionalCallList(it) }.list().single().getJSONArray("signals")
        assertEquals("answer", answered.getJSONObject(1).getString("kind"))
    }
}
