package com.welrilio.messenger.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class SocialRulesTest {
    @Test
    fun backNeverEmptiesTheStackAndPushSkipsTheSameTop() {
        assertEquals(listOf("chats"), socialBackStack(listOf("chats", "chat:a")))
        assertEquals(listOf("chats"), socialBackStack(listOf("chats")))
        assertEquals(listOf("chats"), socialBackStack(emptyList()))
        assertEquals(listOf("chats", "chat:a"), socialPush(listOf("chats", "chat:a"), "chat:a"))
        assertEquals(listOf("chats", "chat:a", "details:a"), socialPush(listOf("chats", "chat:a"), "details:a"))
    }
}
