/*
 * Returns the whole JSON object from a GET of /v2/me, with no field unwrapped.
 */
package com.welrilio.messenger.network

import org.json.JSONObject

internal class MeRequest(
    private val transport: SocialMessageTransport
) {
    suspend fun run(): JSONObject =
        transport.get("/v2/me")
}
