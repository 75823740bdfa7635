/*
 * Fetches /v2/contacts from the transport and returns only the "contacts" array from the reply.
 */
package com.welrilio.messenger.network

import org.json.JSONArray

internal class ContactsRequest(
    private val transport: SocialMessageTransport
) {
    suspend fun run(): JSONArray =
        transport.get("/v2/contacts").getJSONArray("contacts")
}
