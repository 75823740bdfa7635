package com.welrilio.messenger.location

import com.welrilio.messenger.data.Message
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.Voice
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/** A message that opens only near its point ("Шум на месте"); it may carry a photo or voice body. */
data class PlaceMessage(
    val id: String,
    val conversationId: String,
    val sender: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Int,
    val text: String,
    val attachment: String? = null,
) {
    fun body(): String = PREFIX + JSONObject().put("v", 1).put("id", id).put("chat", conversationId)
        .put("sender", sender).put("lat", latitude).put("lon", longitude).put("radius", radius).put("text", text)
        .apply { attachment?.let { put("attachment", it) } }

    /** Great-circle distance in meters. */
    fun distance(lat: Double, lon: Double): Double {
        val dLat = Math.toRadians(lat - latitude)
        val dLon = Math.toRadians(lon - longitude)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(latitude)) * cos(Math.toRadians(lat)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS * asin(sqrt(a).coerceAtMost(1.0))
    }

    /** A fresh, accurate fix inside the radius opens the message. */
    fun canOpen(lat: Double, lon: Double, accuracy: Float, ageMs: Long): Boolean =
        accuracy in 0f..MAX_ACCURACY && ageMs in 0..MAX_AGE_MS && distance(lat, lon) <= radius

    companion object {
        const val PREFIX = "shumim-place-v1:"
        private const val EARTH_RADIUS = 6_371_008.8
        private const val MAX_ACCURACY = 100f
        private const val MAX_AGE_MS = 15_000L
        val RADII = setOf(50, 100, 250, 500)

        fun parse(body: String): PlaceMessage? {
            if (!body.startsWith(PREFIX) || body.length > 8000) return null
            return runCatching {
                val json = JSONObject(body.removePrefix(PREFIX))
                require(json.getInt("v") == 1)
                PlaceMessage(
                    json.getString("id"), json.getString("chat"), json.getString("sender"),
                    json.getDouble("lat"), json.getDouble("lon"), json.getInt("radius"), json.getString("text"),
                    if (json.has("attachment")) json.getString("attachment") else null,
                ).also {
                    listOf(it.id, it.conversationId, it.sender).forEach { v -> require(UUID.fromString(v).toString() == v) }
                    require(it.latitude in -90.0..90.0 && it.longitude in -180.0..180.0 && it.radius in RADII)
                    require(it.text.length <= 2000)
                    // An attachment is a photo or voice of the same message, chat and sender.
                    it.attachment?.let { raw ->
                        val media = Photo.parse(raw) ?: Voice.parse(raw)
                        require(media != null && !media.viewOnce && media.messageId == it.id &&
                            media.conversationId == it.conversationId && media.sender == it.sender)
                    }
                }
            }.getOrNull()
        }

        fun from(message: Message): PlaceMessage? {
            if (message.localProtectionFailed || message.unverifiedLegacy || message.deletedForEveryone) return null
            return parse(message.body)?.takeIf {
                it.id == message.clientId && it.conversationId == message.conversationId &&
                    (message.isOwn || it.sender == message.senderDeviceId)
            }
        }
    }
}
