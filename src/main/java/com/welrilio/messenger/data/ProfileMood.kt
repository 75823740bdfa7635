package com.welrilio.messenger.data

import java.time.Instant
import org.json.JSONObject

data class ProfileMood(val id: String, val expiresAtMillis: Long) {
    /**
     * Null for an unknown id or once now reaches expiresAtMillis.
     */
    fun labelAt(now: Long): String? = getProfileMoodLabels()[id]?.takeIf { expiresAtMillis > now }
    /**
     * Instant.toString gives ISO-8601 in UTC.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("expiresAt", Instant.ofEpochMilli(expiresAtMillis).toString())
}
