/*
 * Plain JUnit checks, without Robolectric or Compose, of how chat rows are ordered, where day
 * chips go, and which arrivals animate.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageStatus
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatListRulesTest {
    private fun message(id: String, at: Long, own: Boolean = false, sequence: Long? = null) =
        Message(id, "text", at, MessageStatus.SENT, isOwn = own, serverSequence = sequence)

    private val day = 86_400_000L

    @Test
    fun listIsOrderedByTimeThenIdAndEachDayStartsWithAChip() {
        val rows = listOf(message("b", day + 5), message("a", day + 5), message("c", 10))
            .sortedWith(ChatScreenThenByClientId(ChatScreenByCreatedAt()))
        // c, at 10 ms, comes first. a and b both sit at day + 5 ms, and the id comparator puts a
        // before b.
        assertEquals(listOf("c", "a", "b"), rows.map { it.clientId })
        // In UTC, c falls on the first day and a on the next, so each starts a day. b shares a's
        // day.
        assertEquals(listOf(true, true, false), datedMessages(rows, ZoneOffset.UTC).map { it.startsDay })
    }

    @Test
    fun onlyMessagesArrivingAfterTheFirstLoadAnimateAndOnlyOnce() {
        val arrivals = MessageArrivals()
        val first = listOf(message("old", 1, sequence = 1))
        arrivals.update(first, now = 0)
        assertFalse(arrivals.pending("old", 0))
        // older is new to the list but not pending. Only new is, and consuming it returns true
        // once, then false.
        arrivals.update(listOf(message("older", 0, sequence = 0)) + first + message("new", 2, sequence = 2), now = 100)
        assertFalse(arrivals.pending("older", 100))
        assertTrue(arrivals.consume("new", 200))
        assertFalse(arrivals.consume("new", 200))
    }
}
