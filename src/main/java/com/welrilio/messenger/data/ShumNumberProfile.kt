/*
 * Builds a validated profile from a JSON object. parse checks the optional status and the revision
 * range before it constructs anything. It then normalizes the number and fails if normalization
 * returns null, so a returned profile always carries a normalized number.
 */
package com.welrilio.messenger.data

import org.json.JSONException
import org.json.JSONObject

data class ShumNumberProfile(
    val number: String,
    val deviceId: String,
    val displayName: String,
    val avatarId: String?,
    val status: String?,
    val revision: Long,
    val requestedBy: String?,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: JSONObject): ShumNumberProfile {
            val status = json.optionalString("status")
            // A missing status is allowed, but any value other than the three listed makes require
            // throw IllegalArgumentException, so callers can see more than JSONException.
            require(status == null || status in setOf("accepted", "pending", "removed"))
            val revision = json.getLong("revision")
            // Revision must lie in 0 up to but excluding 2^53, so 9007199254740992 or -1 is
            // rejected.
            require(revision in 0..<(1L shl 53))
            return ShumNumberProfile(
                number = requireNotNull(normalizeShumNumber(json.get("number") as String)),
                deviceId = json.getString("deviceId"),
                displayName = json.getString("displayName"),
                avatarId = json.optionalString("avatarId"),
                status = status,
                revision = revision,
                requestedBy = json.optionalString("requestedBy"),
            )
        }
    }
}
