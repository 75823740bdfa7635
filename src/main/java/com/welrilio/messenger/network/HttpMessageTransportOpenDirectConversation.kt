/*
 * Asks the server, off the main thread, to open a direct conversation with a peer device and
 * parses the returned conversation.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun HttpMessageTransport.openDirectConversation(peerDeviceId: String): RemoteDirectConversation = withContext(Dispatchers.IO) {
    val body = JSONObject().put("peerDeviceId", peerDeviceId)
    parseDirectConversation(JSONObject(request("POST", "/v1/conversations/direct", body.toString())).getJSONObject("conversation"))
}
