/*
 * Remote one-to-one conversation with a peer; lastMessage stays null when none is supplied.
 */
package com.welrilio.messenger.network

data class RemoteDirectConversation(
    val conversationId: String,
    val peer: Participant,
    val createdAtMillis: Long,
    val lastMessage: RemoteConversationLastMessage? = null,
)
