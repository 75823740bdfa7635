package com.welrilio.messenger.network

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.time.Instant

import org.json.JSONObject

/**
 * Null both when the body is not a JSON object and when "error" is absent or blank, since
 * optString yields "" for a missing key.
 */
fun parseServerErrorCode(response: String): String? =
    runCatching { JSONObject(response).optString("error").ifBlank { null } }.getOrNull()

fun parseParticipants(response: String): List<Participant> {
    val json = JSONObject(response)
    val result = mutableListOf<Participant>()
    // A missing "participants" array or any malformed item throws JSONException, so no partial
    // list is returned.
    val items = json.getJSONArray("participants")
    for (index in 0 until items.length()) {
        val item = items.getJSONObject(index)
        // avatarId is null when absent, JSON null or not a string; active defaults to true when
        // absent.
        result += Participant(
            deviceId = item.getString("deviceId"),
            displayName = item.getString("displayName"),
            role = item.getString("role"),
            canInvite = item.getBoolean("canInvite"),
            avatarId = item.opt("avatarId") as? String,
            active = item.optBoolean("active", true),
        )
    }
    return result
}

fun parseDirectConversations(response: String): List<RemoteDirectConversation> {
    val json = JSONObject(response)
    val items = json.getJSONArray("conversations")
    return (0 until items.length()).map { index ->
        parseDirectConversation(items.getJSONObject(index))
    }
}

internal fun parseDirectConversation(item: JSONObject): RemoteDirectConversation {
    val peer = item.getJSONObject("peer")
    // An absent or null lastMessage gives a conversation without one.
    val lastMessage = item.optJSONObject("lastMessage")
    // Timestamps must be ISO-8601 instants, or Instant.parse throws.
    return RemoteDirectConversation(
        conversationId = item.getString("conversationId"),
        peer = Participant(
            deviceId = peer.getString("deviceId"),
            displayName = peer.getString("displayName"),
            role = peer.getString("role"),
            canInvite = peer.getBoolean("canInvite"),
            avatarId = peer.opt("avatarId") as? String,
            active = peer.optBoolean("active", true),
        ),
        createdAtMillis = Instant.parse(item.getString("createdAt")).toEpochMilli(),
        lastMessage = lastMessage?.let { message ->
            RemoteConversationLastMessage(
                sequence = message.getLong("sequence"),
                senderDeviceId = message.getString("senderDeviceId"),
                payload = message.getString("payload"),
                createdAtMillis = Instant.parse(message.getString("receivedAt")).toEpochMilli(),
            )
        },
    )
}

/**
 * Returns at most limit bytes, fewer at end of stream; bytes past the limit stay unread. For limit
 * 2500 the reads ask for 1024, 1024 and 452 bytes.
 */
internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    while (output.size() < limit) {
        val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Only 401 counts; 403 does not.
 */
fun authenticationRequiredForHttpStatus(statusCode: Int): Boolean = statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
