package com.welrilio.messenger.calls

import java.util.UUID
import org.json.JSONObject

/**
 * Sends the "end" signal under a fresh request id.
 */
internal suspend fun AudioCalls.endCall(chat: String, id: String): Result<JSONObject> {
    // Failures, cancellation included, come back as a failed Result and are not thrown.
    return runCatching {
        client.send(chat, id, UUID.randomUUID().toString(), "end")
    }
}
