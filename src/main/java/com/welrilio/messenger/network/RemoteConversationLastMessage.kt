/*
 * Summary of a conversation's most recent message as delivered by the network layer.
 */
package com.welrilio.messenger.network

data class RemoteConversationLastMessage(
    val sequence: Long,
    val senderDeviceId: String,
    val payload: String,
    val receivedAtMillis: Long,
)
