/*
 * Drives TouchSessions with in-memory fakes in place of the server and WebRTC. The signal
 * transport records each sent signal as "kind:sdp" and lists whatever sessions the test adds to
 * listed. The connection records points, accept and close as event strings, and its link flow lets
 * the test mark the peer link ready. AudioCalls gets a call transport that reports nothing, with
 * platform effects off. TouchSessions works asynchronously, so each step polls with until and then
 * checks the stage text and recorded traffic.
 */
package com.welrilio.messenger.touch

import android.os.Looper
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.calls.CallTransport
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

/** Remote touch as TouchOverlay drives it: invite, answer, joined field, and ending or declining. */
@RunWith(RobolectricTestRunner::class)
class TouchSessionsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val chat = UUID.randomUUID().toString()
    private val peer = UUID.randomUUID().toString()
    /**
     * Sessions the fake server reports; list and listActive return copies of this list.
     */
    private val listed = mutableListOf<JSONObject>()
    /**
     * Appends happen under a lock on the list.
     */
    private val sent = mutableListOf<String>()
    private val events = mutableListOf<String>()
    private val link = MutableStateFlow(TouchLink())

    private val transport = object : TouchSignalTransport {
        override val identity = UUID.randomUUID().toString()
        override suspend fun presence() = Unit
        override suspend fun leave() = Unit
        override suspend fun list() = listed.toList()
        override suspend fun listActive(session: String?) = listed.toList()
        override suspend fun name(chat: String) = "Петя"
        override suspend fun ice() = emptyList<PeerConnection.IceServer>()
        // Only kind and sdp are recorded; the chat, session and signal ids are dropped, and the
        // reply is an empty object.
        override suspend fun send(chat: String, session: String, signal: String, kind: String, sdp: String): JSONObject {
            synchronized(sent) { sent += "$kind:$sdp" }
            return JSONObject()
        }
        // open returns the payload as it is, so the sdp strings in session() go through without
        // sealing.
        override suspend fun open(session: JSONObject, signal: JSONObject) = signal.getString("payload")
        override suspend fun close() = Unit
    }
    private val connection = object : TouchConnection {
        // This is the test's own flow, so setting link.value reaches the session.
        override val link = this@TouchSessionsTest.link
        override fun points(value: List<ContactPoint>, immediate: Boolean) { events += "points:${value.size}" }
        override suspend fun offer() = "offer-sdp"
        override suspend fun answer(sdp: String) = "answer-to-$sdp"
        override suspend fun accept(sdp: String) { events += "accept:$sdp" }
        override suspend fun close() { events += "close" }
    }
    private val calls = AudioCalls(context, object : CallTransport {
        override val identity = transport.identity
        override suspend fun available() = true
        override suspend fun supportsRestart() = true
        override suspend fun ice() = emptyList<PeerConnection.IceServer>()
        override suspend fun list() = emptyList<JSONObject>()
        override suspend fun name(chat: String) = "Петя"
        override suspend fun avatar(chat: String): String? = null
        override suspend fun open(call: JSONObject, signal: JSONObject) = JSONObject()
        override suspend fun send(chat: String, call: String, signal: String, kind: String, data: String) = JSONObject()
    }, platformEffects = false)
    /**
     * The factory ignores its four arguments and returns the same fake connection every time.
     */
    private val sessions = TouchSessions(context, transport, { _, _, _, _ -> connection }, calls)

    /**
     * Makes up to 300 checks; each one advances the main looper by 100 ms and sleeps 5 ms of real
     * time so that background work can run, and the test fails if the condition is never met.
     */
    private fun until(check: () -> Boolean) {
        repeat(300) {
            if (check()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        error("timed out")
    }

    /**
     * Builds a ringing session that expires 20 s from now, with signals from the peer given ids
     * "<id>-<index>".
     */
    private fun session(id: String, callee: String, vararg signals: Pair<String, String>) = JSONObject()
        .put("id", id).put("state", "ringing").put("callee", callee).put("conversationId", chat)
        .put("expiresAt", System.currentTimeMillis() + 20_000)
        .put("signals", JSONArray(signals.mapIndexed { index, (kind, payload) ->
            JSONObject().put("id", "$id-$index").put("kind", kind).put("sender", peer).put("payload", payload)
        }))

    @Test
    fun invitationIsAnsweredAndJoinsTheField() {
        // The screen is marked visible before the session starts.
        sessions.visible(true)
        sessions.start(chat, "Петя")
        until { sent.any { it == "offer:offer-sdp" } && sessions.state.value?.stage == "Ждём приглашённого" }
        val id = requireNotNull(sessions.state.value).id
        // The answer arrives in the fake server's listing under the same session id, with the peer
        // as callee.
        listed += session(id, peer, "answer" to "answer-sdp")
        until { "accept:answer-sdp" in events }
        // A ready link moves the session to its joined stage.
        link.value = TouchLink(ready = true)
        until { sessions.state.value?.stage == "Вы вместе" }
        assertEquals(Long.MAX_VALUE, sessions.state.value?.deadline)
        sessions.points(listOf(ContactPoint(0, 0.5f, 0.5f, ContactShape("circle", 0.1f, 0.1f, 0f))))
        sessions.end()
        // Ending sends "end:" with an empty sdp and then closes the connection.
        until { sent.last() == "end:" && "close" in events }
        // The first points event shows the single contact that was passed in.
        assertEquals("points:1", events.first { it.startsWith("points") })
    }

    @Test
    fun decliningAnInvitationSendsReject() {
        sessions.visible(true)
        // A ringing session whose callee is this identity and which carries an offer appears as an
        // incoming invitation.
        listed += session(UUID.randomUUID().toString(), transport.identity, "offer" to "their-offer")
        until { sessions.state.value?.stage == "Приглашение к касаниям" }
        assertTrue(sessions.state.value!!.incoming)
        sessions.end()
        until { sent.isNotEmpty() }
        // Declining sends exactly one signal, a reject with an empty sdp.
        assertEquals(listOf("reject:"), sent)
    }
}
