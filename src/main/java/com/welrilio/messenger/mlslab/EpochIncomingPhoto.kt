/*
 * Captures an incoming photo event from the epoch device messages as a retained JSON snapshot plus
 * its token. From that snapshot it derives the parsed photo, the author, the sequence and any
 * saved receipt state. init computes the lookup string once, from the event with its channel id
 * removed and a media id from DevicePhotoObject, and descriptorRequest sends it. requireSame lets
 * a caller compare two captures of one event.
 */
package com.welrilio.messenger.mlslab

import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.network.EpochMediaRequest
import org.json.JSONObject

class EpochIncomingPhoto private constructor(
    val origin: String,
    val channel: String,
    val eventId: String,
    val deadline: Long,
    private val retained: String,
    val token: String,
) {
    /**
     * Each access reparses retained, so every property gets its own copy, and removing channelId
     * in init leaves retained unchanged.
     */
    private val value get() = JSONObject(retained)
    /**
     * Throws when the frame body is not photo content.
     */
    val photo = checkNotNull(DevicePhotoBody.content(value.getJSONObject("frame").getString("body"))?.let(Photo::parse))
    val author = value.getJSONObject("frame").getString("senderDevice")
    val sequence = value.getString("sequence")
    val savedDescriptor = value.optJSONObject("photoReceipt")?.getString("descriptor")
    /**
     * False when there is no receipt or its phase is anything other than received.
     */
    val received = value.optJSONObject("photoReceipt")?.getString("phase") == "received"
    val lookup: String
    init {
        val event = value.getJSONObject("event").apply { remove("channelId") }
        // The index is fixed at 0; the size and hash come from the parsed photo.
        lookup = JSONObject()
            .put("version", 1)
            .put("event", event)
            .put(
                "mediaId",
                DevicePhotoObject.id(
                    origin,
                    photo.conversationId,
                    channel,
                    photo.sender,
                    photo.messageId,
                    photo.id,
                ),
            )
            .put("semanticMessageId", photo.messageId)
            .put("index", 0)
            .put("sha256", photo.sha256)
            .put("size", photo.size)
            .toString()
    }

    fun frame(): JSONObject = value.getJSONObject("frame")
    internal fun descriptorRequest(): EpochMediaRequest = EpochMediaRequest.descriptor(
        origin,
        channel,
        lookup,
        author,
        sequence,
        deadline,
    )

    /**
     * Compares only constructor inputs; every derived property follows from these.
     */
    fun requireSame(other: EpochIncomingPhoto) {
        check(
            origin == other.origin &&
                channel == other.channel &&
                eventId == other.eventId &&
                deadline == other.deadline &&
                token == other.token &&
                retained == other.retained,
        ) { "epoch_photo_projection_changed" }
    }

    companion object {
        fun capture(
            origin: String,
            epochs: EpochDeviceMessages,
            grant: EpochDeviceMessages.Grant,
            eventId: String,
        ): EpochIncomingPhoto {
            val incoming = epochs.incomingPhoto(grant, eventId)
            return EpochIncomingPhoto(
                origin,
                grant.policy.contextId,
                eventId,
                grant.deadline,
                incoming.getJSONObject("value").toString(),
                incoming.getString("token"),
            )
        }
    }
}
