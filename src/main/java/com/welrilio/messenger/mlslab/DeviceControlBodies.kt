package com.welrilio.messenger.mlslab

import org.json.JSONObject

/**
 * Control bodies exchanged with linked devices: a prefix, then a JSON object of version 1.
 * Each parse gives the object, or null when the body is not of that kind.
 */
private fun controlBody(prefix: String, body: String?, kinds: Set<String>?): JSONObject? {
    if (body == null || !body.startsWith(prefix)) return null
    val value = runCatching { JSONObject(body.substring(prefix.length)) }.getOrNull() ?: return null
    if (value.optInt("v") != 1) return null
    if (kinds != null && value.optString("kind") !in kinds) return null
    // Requests and results carry the sender's sequence, which orders replays.
    if (value.optString("kind") in setOf("request", "result") && value.optLong("sequence", -1) < 0) return null
    return value
}

/** Group membership requests from a linked browser, the phone's ready marker and its results. */
object GroupMembershipAction {
    @JvmStatic
    fun parse(body: String?): JSONObject? =
        controlBody("shumim-group-membership-action-v1:", body, setOf("request", "ready", "result"))
            ?.takeIf { it.optString("kind") == "ready" || it.optString("conversation").isNotEmpty() }
}

/** A personal note about one contact, with the revision that orders its updates. */
object PersonalContactNote {
    @JvmStatic
    fun parse(body: String?): JSONObject? = controlBody("shumim-personal-note-v1:", body, null)?.takeIf {
        it.optString("peer").isNotEmpty() && it.optLong("revision") > 0 && it.has("value")
    }
}

/** Requests to change a personal note from a linked browser, the ready marker and the answers. */
object PersonalContactNoteAction {
    @JvmStatic
    fun parse(body: String?): JSONObject? =
        controlBody("shumim-personal-note-action-v1:", body, setOf("request", "ready", "result"))
            ?.takeIf { it.optString("kind") == "ready" || it.optString("peer").isNotEmpty() }
}

/** A linked device's announcement of the client features it supports. */
object DeviceClientCapabilities {
    /** The announced capabilities version, or 0 when the body is no such announcement. */
    @JvmStatic
    fun version(body: String?): Int {
        val prefix = "shumim-client-capabilities-v1:"
        if (body == null || !body.startsWith(prefix)) return 0
        return runCatching { JSONObject(body.substring(prefix.length)).optInt("version") }.getOrDefault(0)
            .coerceAtLeast(0)
    }
}
