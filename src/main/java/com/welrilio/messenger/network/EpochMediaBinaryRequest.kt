/*
 * Describes one binary media exchange for a photo in a channel and checks each step against the
 * photo record held by an EpochMediaRequest. A companion factory picks the operation and the
 * underlying status or descriptor request. The constructor parses that record's body once, derives
 * the endpoint path and builds a base64url header holding canonical photo JSON. Callers then use
 * the guards for their operation: uploadBytes and uploadMetadata for uploads and recovery,
 * requireReadHeaders before requireReadBytes for reads, and received for receipts. Mismatches are
 * rejected through check, so a wrong operation or changed data raises IllegalStateException.
 */
package com.welrilio.messenger.network

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Built only through the companion factories; recoverySource is set only by recover and becomes
 * the source part of the upload header.
 */
class EpochMediaBinaryRequest private constructor(
    private val status: EpochMediaRequest,
    val operation: EpochMediaOperation,
    private val author: String,
    private val recoverySource: String? = null,
) {
    /**
     * Parsed once from the status body; a missing mediaId, event, eventId or sha256 key throws
     * JSONException during construction.
     */
    private val photo = JSONObject(status.body)
    val mediaId: String = photo.getString("mediaId")
    val eventId: String =
        photo.getJSONObject("event").getString("eventId")
    val size = BrowserDeviceRoster.integer(photo["size"]).toInt()
    val digest = photo.getString("sha256")
    /**
     * Recovery headers carry no expiry, so RECOVER leaves this null; READ compares the expiry
     * response header against its string form.
     */
    val expiresAt = if (operation == EpochMediaOperation.RECOVER) null else
        BrowserDeviceRoster.integer(photo["expiresAt"])
    /**
     * Strips a trailing /status or /descriptor and appends the operation segment, so for READ a
     * path ending /status becomes the same prefix plus /read, while UPLOAD keeps the bare prefix.
     */
    val path = status.path.removeSuffix("/status").removeSuffix(
        "/descriptor",
    ) + when (operation) {
        EpochMediaOperation.UPLOAD -> ""
        EpochMediaOperation.RECOVER -> "/recover"
        EpochMediaOperation.READ -> "/read"
        EpochMediaOperation.RECEIVED -> "/received"
    }
    /**
     * Built eagerly for every operation, so a record missing any header field, or an encoded
     * header over 4,096 characters, makes construction fail even for reads and receipts.
     */
    val uploadHeader = canonicalHeader(photo, recoverySource)
    val origin get() = status.origin
    val channel get() = status.channel
    val body get() = status.body
    val uploading get() = operation == EpochMediaOperation.UPLOAD ||
        operation == EpochMediaOperation.RECOVER
    val uploadHeaderName get() = if (operation ==
        EpochMediaOperation.RECOVER
    ) {
        "X-Shumim-Epoch-Photo-Recovery"
    } else {
        "X-Shumim-Epoch-Photo"
    }

    /**
     * Delegates the underlying request comparison, then requires operation, author and recovery
     * source to be equal as well.
     */
    internal fun requireSame(expected: EpochMediaBinaryRequest) {
        status.requireSame(expected.status)
        check(operation == expected.operation && author == expected.author &&
            recoverySource == expected.recoverySource,
        ) { "epoch_media_request_changed" }
    }

    /**
     * Only uploads and recoveries tie the principal to the author; reads and receipts rely on the
     * underlying request check alone.
     */
    internal fun requirePrincipal(owner: String) {
        status.requirePrincipal(owner)
        check(
            !uploading || owner == author,
        ) { "epoch_media_upload_author" }
    }

    /**
     * Works on a private copy so the caller's array is never returned; the copy is zeroed before
     * any failure propagates, and on success the caller owns it.
     */
    internal fun uploadBytes(input: ByteArray): ByteArray {
        check(uploading && input.size == size) { "epoch_media_upload_size" }
        val copy = input.copyOf()
        return try {
            check(BrowserDeviceRoster.hash(copy) == digest) { "epoch_media_upload_digest" }
            copy
        } catch (error: Throwable) {
            copy.fill(0)
            throw error
        }
    }

    /**
     * The reply must decode as strict UTF-8 within 8,192 bytes and report state committed; any
     * other state rejects the upload.
     */
    internal fun uploadMetadata(raw: ByteArray): EpochMediaMetadata {
        check(uploading)
        val metadata = status.metadata(json(raw))
        check(metadata.state == "committed") { "epoch_media_upload_uncommitted" }
        return metadata
    }

    /**
     * Runs before the body is read: the content type is compared trimmed and lowercased, a length
     * of -1 is accepted besides the exact size, and hash and expiry must match exactly.
     */
    internal fun requireReadHeaders(
        mime: String?,
        length: Long,
        hash: String?,
        expiry: String?,
    ) {
        check(operation ==
            EpochMediaOperation.READ
        )
        check(
            mime?.trim()?.lowercase(Locale.ROOT) ==
                "application/octet-stream" && (
                length == -1L || length == size.toLong()
            ) && hash == digest && expiry == expiresAt.toString(),
        ) { "epoch_media_binary_headers" }
    }

    /**
     * Second half of a read: size and digest of the downloaded bytes must equal the record's.
     */
    internal fun requireReadBytes(bytes: ByteArray) {
        check(
            operation == EpochMediaOperation.READ &&
                bytes.size == size && BrowserDeviceRoster.hash(bytes) == digest,
        ) { "epoch_media_binary_digest" }
    }

    /**
     * The reply must hold exactly these four keys, and values are compared with ==, so received
     * must be the boolean true, not a string.
     */
    internal fun received(raw: ByteArray): Boolean {
        check(
            operation ==
                EpochMediaOperation.RECEIVED,
        )
        val response = JSONObject(json(raw))
        val keys = response.keys().asSequence().toSet()
        check(
            keys == setOf("received", "mediaId", "channelId", "eventId") &&
                response["received"] == true &&
                response["mediaId"] == mediaId &&
                response["channelId"] == channel &&
                response["eventId"] == eventId,
        ) { "epoch_media_received_changed" }
        return true
    }

    companion object {
        /**
         * Rejects replies over 8,192 bytes, and reporting malformed or unmappable input makes bad
         * UTF-8 throw instead of being replaced.
         */
        private fun json(raw: ByteArray): String {
            check(raw.size <= 8_192) { "epoch_media_response_size" }
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw)).toString()
        }

        /**
         * Builds the JSON by hand in fixed key order, so equal records yield the same header text.
         * Without a source, the photo object ends with expiresAt; with one, it closes without
         * expiry and is nested as {"version":1,"photo":{...},"source":...}.
         */
        private fun canonicalHeader(p: JSONObject, source: String?): String {
            val e = p.getJSONObject("event")
            val event = "{\"protocolVersion\":2," +
                "\"actorCounter\":${quoted(e.getString("actorCounter"))},\"eventId\":${quoted(e.getString("eventId"))}," +
                "\"kind\":\"app\",\"epoch\":${numeric(e["epoch"])}," +
                "\"parentLastEvent\":null,\"wireHash\":${quoted(e.getString("wireHash"))}," +
                "\"wireSize\":${numeric(e["wireSize"])},\"memberBinding\":${
                    quoted(
                        e.getString("memberBinding"),
                    )
                }}"
            val photo = "{\"version\":1,\"event\":$event,\"mediaId\":${
                quoted(
                    p.getString("mediaId"),
                )
            },\"semanticMessageId\":${quoted(p.getString("semanticMessageId"))}," +
                "\"index\":${numeric(p["index"])},\"sha256\":${
                    quoted(
                        p.getString("sha256"),
                    )
                },\"size\":${numeric(p["size"])}"
            val header = if (source == null) {
                "${photo},\"expiresAt\":${
                    numeric(
                        p["expiresAt"],
                    )
                }}"
            } else {
                "{\"version\":1,\"photo\":${photo}},\"source\":$source}"
            }
            val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(
                header.toByteArray(Charsets.UTF_8),
            )
            check(
                encoded.length <= 4_096,
            ) { "epoch_media_header_size" }
            return encoded
        }

        private fun quoted(s: String) = "\"$s\""
        private fun numeric(value: Any) = BrowserDeviceRoster.integer(value).toString()

        fun upload(
            origin: String,
            channel: String,
            photo: String,
            author: String,
            channelExpiresAt: Long,
        ) = EpochMediaBinaryRequest(
            EpochMediaRequest.status(
                origin, channel, photo, author, null, channelExpiresAt,
            ),
            EpochMediaOperation.UPLOAD,
            author,
        )

        /**
         * Accepts only ordinary or linked transport and rebuilds the source in fixed key order
         * with both ids passed through BrowserDeviceRoster.uuid; that rebuilt text, not the
         * caller's, goes into the header.
         */
        @Throws(JSONException::class)
        fun recover(
            origin: String,
            channel: String,
            lookup: String,
            source: String,
            author: String,
            channelExpiresAt: Long,
        ): EpochMediaBinaryRequest {
            val player = JSONObject(source)
            BrowserDeviceRoster.exact(player, "transport", "mediaId", "contextId")
            val transport = BrowserDeviceRoster.string(player, "transport")
            check(transport == "ordinary" || transport == "linked") { "epoch_media_recovery_source" }
            val payload = "{\"transport\":\"$transport\",\"mediaId\":${
                quoted(
                    BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(player, "mediaId")),
                )
            },\"contextId\":${
                quoted(
                    BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(player, "contextId")),
                )
            }}"
            return EpochMediaBinaryRequest(
                EpochMediaRequest.descriptor(
                    origin, channel, lookup, author, null, channelExpiresAt,
                ),
                EpochMediaOperation.RECOVER,
                author,
                payload,
            )
        }

        fun read(
            origin: String,
            channel: String,
            photo: String,
            author: String,
            sequence: String,
            channelExpiresAt: Long,
        ) = EpochMediaBinaryRequest(
            EpochMediaRequest.status(
                origin, channel, photo, author, sequence, channelExpiresAt,
            ),
            EpochMediaOperation.READ,
            author,
        )

        fun received(
            origin: String,
            channel: String,
            photo: String,
            author: String,
            sequence: String,
            channelExpiresAt: Long,
        ) = EpochMediaBinaryRequest(
            EpochMediaRequest.status(
                origin, channel, photo, author, sequence, channelExpiresAt,
            ),
            EpochMediaOperation.RECEIVED,
            author,
        )
    }
}
