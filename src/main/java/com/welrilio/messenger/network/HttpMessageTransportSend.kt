/*
 * Posts a message to the server on the IO dispatcher and returns the sequence number the server
 * assigned to it.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun HttpMessageTransport.send(message: Message, senderDeviceId: String): SendReceipt = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("clientMessageId", message.clientId)
        .put("conversationId", message.conversationId)
        .put("senderDeviceId", senderDeviceId)
        .put("payloadType", "prototype-plaintext")
        .put("payload", message.body)
    // The reply key is added only when the message has one.
    message.replyToClientMessageId?.let { body.put("replyToClientMessageId", it) }
    val response = JSONObject(request("POST", "/v1/messages", body.toString()))
        .getJSONObject("message")
    SendReceipt(response.getLong("sequence"))
}
