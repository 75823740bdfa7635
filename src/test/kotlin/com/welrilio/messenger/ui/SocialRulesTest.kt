/*
 * Checks two social-screen rules against small tables of expected results. The first covers the
 * back and push helpers, which work on a list of route strings. The second covers the filter that
 * builds the group mention list from participants.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.network.Participant
import org.junit.Assert.assertEquals
import org.junit.Test

class SocialRulesTest {
    @Test
    fun backNeverEmptiesTheStackAndPushSkipsTheSameTop() {
        // Going back drops only the top route. From ["chats"] or an empty list the result is still
        // ["chats"], so "chats" is expected to stay at the bottom.
        assertEquals(listOf("chats"), socialBackStack(listOf("chats", "chat:a")))
        assertEquals(listOf("chats"), socialBackStack(listOf("chats")))
        assertEquals(listOf("chats"), socialBackStack(emptyList()))
        // Pushing the route that is already on top leaves the list as it was, while a different
        // route is appended.
        assertEquals(listOf("chats", "chat:a"), socialPush(listOf("chats", "chat:a"), "chat:a"))
        assertEquals(listOf("chats", "chat:a", "details:a"), socialPush(listOf("chats", "chat:a"), "details:a"))
    }

    @Test
    fun mentionPickerOffersActiveNamedMembersOnceInNameOrder() {
        fun p(id: String, name: String, active: Boolean = true) = Participant(id, name, "member", false, active = active)
        // Besides the three plain members, the list holds a second entry with id 1, an inactive
        // Bea and a member with a blank name; of these only the first Anna is expected to be
        // offered.
        val members = listOf(p("3", "boris"), p("1", "Anna"), p("2", "Bob"), p("1", "Anna again"), p("4", "Bea", active = false), p("5", " "))
        // Input order is 3, 1, 2, but the expected order is Anna, Bob, boris, so the result
        // follows the names.
        assertEquals(listOf("1", "2", "3"), groupMentionCandidates(members, "").map { it.deviceId })
        // The query " BO " matches Bob and boris, which shows it is trimmed and compared without
        // regard to case.
        assertEquals(listOf("2", "3"), groupMentionCandidates(members, " BO ").map { it.deviceId })
    }
}
