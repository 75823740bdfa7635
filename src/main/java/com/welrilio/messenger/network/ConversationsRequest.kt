/*
 * Fetches /v2/conversations from the transport and returns only the "conversations" array from the
 * reply.
 */
package com.welrilio.messenger.network

import org.json.JSONArray

internal class ConversationsRequest(
    private val transport: SocialMessageTransport
) {
    suspend fun run(): JSONArray =
        transport.get("/v2/conversations").getJSONArray("conversations")
}
