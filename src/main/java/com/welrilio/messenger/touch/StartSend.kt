package com.welrilio.messenger.touch

import java.util.UUID

import org.json.JSONObject

class StartSend(
    private val transport: TouchSignalTransport,
    private val chat: String,
    private val id: String,
) {

    /**
     * Failures, including cancellation, come back in the Result instead of throwing.
     */
    suspend fun run(): Result<JSONObject> = runCatching {
        transport.send(chat, id, UUID.randomUUID().toString(), "end")
    }
}
