/*
 * Message as received from the remote side, where the reply, protection, edit and delete
 * references default to null and payloadType defaults to "prototype-plaintext".
 */
package com.welrilio.messenger.network

data class RemoteMessage(
    val sequence: Long,
    val clientMessageId: String,
    val senderDeviceId: String,
    val payload: String,
    val receivedAtMillis: Long,
    val replyToClientMessageId: String? = null,
    val payloadType: String = "prototype-plaintext",
    val protectionScope: String? = null,
    val editOf: String? = null,
    val deleteOf: String? = null,
)
