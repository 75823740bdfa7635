/*
 * Holds the account details a recovery returns and parses them from JSON.
 */
package com.welrilio.messenger.network

import org.json.JSONObject

data class RecoveryReceipt(
    val deviceId: String,
    val displayName: String,
    val avatarId: String?,
    val resumeAfterSequence: Long = 0L
) {
    init {
        // The same owner-id check that RecoveryOperation uses.
        require(DeviceCredential.create(deviceId, "A".repeat(43))?.deviceId == deviceId)
        require(displayName.isNotBlank() && displayName.length <= 200)
        require(avatarId == null || avatarId.length <= 200)
        // Here the bound is 9_007_199_254_740_992, one above the bound on the operation's
        // revision.
        require(resumeAfterSequence in 0 until 9_007_199_254_740_992)
    }

    fun json(): JSONObject = JSONObject().put("deviceId", deviceId).put("displayName", displayName)
        .put("avatarId", avatarId ?: JSONObject.NULL)
        .put("resumeAfterSequence", resumeAfterSequence)

    companion object {
        fun parse(json: JSONObject): RecoveryReceipt = json.run {
            RecoveryReceipt(
                getString("deviceId"), getString("displayName"),
                if (isNull("avatarId")) null else getString("avatarId"),
                historyBoundary(this)
            )
        }

        // Only Int or Long values pass, so 5.0 or "5" throws rather than being coerced; for
        // example, 7 returns 7L.
        fun historyBoundary(json: JSONObject): Long {
            val boundary = json.get("resumeAfterSequence")
            require(boundary is Int || boundary is Long)
            return (boundary as Number).toLong().also {
                require(it in 0 until 9_007_199_254_740_992)
            }
        }
    }
}
