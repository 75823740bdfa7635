/*
 * Drives AudioCalls with a fake CallTransport whose list returns whatever calls the test has put
 * in listed and whose send records each kind and data. Each poll is therefore one pass of the
 * state machine over a scripted server view. Calls are built as JSON with the peer as sender, and
 * their payloads are JSON strings that the fake open parses back into frames. The tests check
 * stage and flags, the saved history record, and exactly what was sent.
 */
package com.welrilio.messenger.calls

import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

/** The call state machine as polls drive it: ringing, the caller hanging up, busy and declining. */
@RunWith(RobolectricTestRunner::class)
class AudioCallsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val chat = UUID.randomUUID().toString()
    private val peer = UUID.randomUUID().toString()
    /**
     * The calls the fake server reports; tests append to it or replace entries between polls to
     * script changes.
     */
    private val listed = mutableListOf<JSONObject>()
    /**
     * Every send in order, as kind to data, so tests can assert both what was replied and when.
     */
    private val sent = mutableListOf<Pair<String, String>>()
    /**
     * What available() reports; setting it false simulates a missing call service.
     */
    private var online = true
    private val calls = AudioCalls(context, object : CallTransport {
        // A fresh random id that differs from peer, so every listed signal counts as coming from
        // the other side.
        override val identity = UUID.randomUUID().toString()
        override suspend fun available() = online
        override suspend fun supportsRestart() = true
        override suspend fun ice() = emptyList<PeerConnection.IceServer>()
        // A snapshot, so the test editing listed cannot change a list AudioCalls is iterating.
        override suspend fun list() = listed.toList()
        override suspend fun name(chat: String) = "Петя"
        override suspend fun avatar(chat: String): String? = null
        // Signals travel opened here: the payload is the frame itself.
        override suspend fun open(call: JSONObject, signal: JSONObject) = JSONObject(signal.getString("payload"))
        // Records the send and answers with an empty object; signal and call ids are not kept.
        override suspend fun send(chat: String, call: String, signal: String, kind: String, data: String): JSONObject {
            sent += kind to data
            return JSONObject()
        }
    }, platformEffects = false)

    /**
     * The first signal reuses the call id as its own id and later ones get random ids. For
     * example, call(id, "offer" to "v=0\r\n", "end" to "") gives an offer with id == call id,
     * followed by an end.
     */
    private fun call(id: String, vararg signals: Pair<String, String>) = JSONObject().put("id", id).put("conversationId", chat)
        .put("signals", JSONArray(signals.mapIndexed { index, (kind, data) ->
            JSONObject().put("id", if (index == 0) id else UUID.randomUUID().toString()).put("kind", kind).put("sender", peer)
                .put("payload", JSONObject().put("data", data).put("createdAt", System.currentTimeMillis()).toString())
        }))

    // The poll loop that a live call starts waits on the main looper: it runs between the polls here.
    private fun poll() {
        // runBlocking returns only once this poll has finished.
        runBlocking { calls.poll() }
        // Idling after each poll lets posted main-thread work run before the test reads
        // state.value.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unansweredVideoCallEndedByCallerIsMissed() {
        val id = UUID.randomUUID().toString()
        // An offer carrying both x-shumim-video lines, which the next assertions expect to set
        // videoCall and videoSupported.
        listed += call(id, "offer" to "v=0\r\na=x-shumim-video:1\r\na=x-shumim-video-request:1\r\n")
        poll()
        val ringing = calls.state.value!!
        assertEquals(CallStage.INCOMING, ringing.stage)
        assertTrue(ringing.live && ringing.incoming && ringing.videoCall && ringing.videoSupported)
        // Replacing the same call with an offer followed by an end simulates the caller hanging up
        // before any answer.
        listed[0] = call(id, "offer" to "v=0\r\n", "end" to "")
        poll()
        assertEquals(CallStage.NO_ANSWER, calls.state.value!!.stage)
        assertFalse(calls.state.value!!.live)
        // History is written asynchronously, so this waits on the records flow until the call's
        // record appears, failing after 5 s.
        val record = runBlocking { withTimeout(5_000) { CallHistory.get(context).records.first { list -> list.any { it.id == id } } } }.first { it.id == id }
        // A negative duration is what the test expects for a call that never connected.
        assertTrue(record.incoming && record.durationSeconds < 0 && record.outcome == CallStage.NO_ANSWER)
    }

    @Test
    fun callWithoutCallServiceIsUnavailableAndSendsNothing() {
        online = false
        // start is called with the transport unavailable; the test expects UNAVAILABLE and no
        // offer sent.
        calls.start(chat, "Петя", video = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallStage.UNAVAILABLE, calls.state.value!!.stage)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun secondCallerHearsBusyAndDeclineRejects() {
        // The first offer rings and becomes the current call.
        listed += call(UUID.randomUUID().toString(), "offer" to "v=0\r\n")
        poll()
        // A second call arriving while the first is ringing must be answered with a reject, not
        // replace the first.
        listed += call(UUID.randomUUID().toString(), "offer" to "v=0\r\n")
        poll()
        // Exactly one send: a reject whose data is CallStage.BUSY, while the first call keeps
        // ringing.
        assertEquals(listOf("reject" to CallStage.BUSY), sent)
        assertEquals(CallStage.INCOMING, calls.state.value!!.stage)
        // end on a ringing incoming call sets DECLINED at once, but its reject is only sent once
        // the main looper runs.
        calls.end()
        assertEquals(CallStage.DECLINED, calls.state.value!!.stage)
        shadowOf(Looper.getMainLooper()).idle()
        // The decline's reject carries empty data, unlike the busy reply.
        assertEquals("reject" to "", sent[1])
    }
}
