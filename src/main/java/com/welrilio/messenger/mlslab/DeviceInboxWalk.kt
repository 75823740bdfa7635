package com.welrilio.messenger.mlslab

import org.json.JSONObject

/** Reads the inbox walk that PrimaryDeviceMessages.inboxWalk returns. */
object DeviceInboxWalk {
    /** Whether an entry that failed before, with this same wire, still waits for its retry time. */
    @JvmStatic
    fun deferred(checkpoint: JSONObject, sequence: String, messageId: String, wireDigest: String, now: Long): Boolean {
        val failed = checkpoint.optJSONObject("failed")?.optJSONObject(messageId) ?: return false
        return sequence.isNotEmpty() && failed.optString("wireDigest") == wireDigest && failed.optLong("until") > now
    }
}
