/*
 * Expires an incoming call 45 s after createdAt, clamped to 1–45 s; for example, a frame 10 s old
 * waits 35 s.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun AudioCalls.expireAfterDelay(frame: JSONObject, id: String) {
    val ttl = (45_000L - (System.currentTimeMillis() - frame.getLong("createdAt"))).coerceIn(1_000L, 45_000L)
    delay(ttl)
    expireIncoming(id)
}
