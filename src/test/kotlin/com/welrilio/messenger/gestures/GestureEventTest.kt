/*
 * Checks that GestureEvent bodies round-trip through parse, which inputs parse refuses, and that
 * acceptanceId is deterministic.
 */
package com.welrilio.messenger.gestures

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Gesture messages: what a send or an accept may say, and the accept id both phones compute. */
class GestureEventTest {
    private val chat = UUID.randomUUID().toString()
    private val gesture = UUID.randomUUID().toString()
    private val device = UUID.randomUUID().toString()

    @Test
    fun onlyReciprocalGesturesCanBeAcceptedAndIdsAgree() {
        val toast = GestureEvent(gesture, GestureKind.TOAST)
        assertEquals(toast, GestureEvent.parse(toast.body()))
        assertEquals(GestureEvent(gesture, GestureKind.TOAST, accept = true), GestureEvent.parse(toast.copy(accept = true).body()))
        // parse refuses an accept of COFFEE, and it refuses inReplyTo on TOAST but keeps it on
        // HUG; both inReplyTo values are random UUIDs, so the kind decides.
        assertNull(GestureEvent.parse(GestureEvent(gesture, GestureKind.COFFEE, accept = true).body()))
        assertNull(GestureEvent.parse(GestureEvent(gesture, GestureKind.TOAST, inReplyTo = UUID.randomUUID().toString()).body()))
        assertEquals(GestureKind.HUG, GestureEvent.parse(GestureEvent(gesture, GestureKind.HUG, inReplyTo = device).body())?.kind)
        val id = GestureEvent.acceptanceId(chat, gesture, device)
        assertEquals(id, GestureEvent.acceptanceId(chat, gesture, device))
        // Two calls with the same chat, gesture and device give the same id, a version 5
        // (name-based, SHA-1) UUID.
        assertEquals(5, UUID.fromString(id).version())
    }
}
