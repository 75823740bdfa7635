/*
 * Sends the number-related requests through a caller-supplied function that takes a method, a path
 * and an optional body and returns the response text. Each call runs on the IO dispatcher and
 * parses the reply into data types. shumNumberOperationRequest separately turns a stored command
 * object into a method, path and body, and every body carries the operation id.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.ShumNumberBlock
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.data.normalizeShumNumber
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.data.optionalString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShumNumberClient(private val request: (String, String, String?) -> String) {
    suspend fun own(): OwnShumNumber = withContext(Dispatchers.IO) {
        OwnShumNumber.parse(JSONObject(request("GET", "/v2/me/shum-number", null)))
    }

    suspend fun find(value: String): ShumNumberProfile = withContext(Dispatchers.IO) {
        // Input that normalizeShumNumber rejects fails with IllegalArgumentException before any
        // request is sent. The normalized form is both sent and checked against the reply.
        val number = requireNotNull(normalizeShumNumber(value))
        val profile = ShumNumberProfile.parse(
            JSONObject(
                request(
                    "POST",
                    "/v2/shum-number/search",
                    JSONObject().put("number", number).toString(),
                ),
            ).getJSONObject("profile"),
        )
        // The server must answer for exactly the number that was searched.
        check(profile.number == number) { "Number response mismatch" }
        profile
    }

    suspend fun blocks(): List<ShumNumberBlock> = withContext(Dispatchers.IO) {
        // A missing blocks array, deviceId or displayName throws JSONException; only avatarId may
        // be absent.
        JSONObject(request("GET", "/v2/me/shum-number/blocks", null)).getJSONArray("blocks").objects()
            .map { ShumNumberBlock(it.getString("deviceId"), it.getString("displayName"), it.optionalString("avatarId")) }
    }
}

internal fun shumNumberOperationRequest(id: String, command: JSONObject): ShumNumberOperationRequest? {
    val body = JSONObject().put("operationId", id)
    // A missing or unrecognized kind returns null, so callers must handle commands this function
    // cannot map.
    return when (command.optString("kind")) {
        "number-contact" -> ShumNumberOperationRequest(
            "POST",
            "/v2/shum-number/requests",
            body.put("number", requireNotNull(normalizeShumNumber(command.getString("number"))))
                .put("revision", command.getLong("revision")),
        )
        "number-privacy" -> ShumNumberOperationRequest(
            "PUT",
            "/v2/me/shum-number/privacy",
            body.put("discoverable", command.getBoolean("discoverable")),
        )
        "number-block" -> ShumNumberOperationRequest(
            "PUT",
            "/v2/me/shum-number/blocks",
            body.put("peerDeviceId", command.getString("peerDeviceId"))
                .put("blocked", command.getBoolean("blocked")),
        )
        else -> null
    }
}
