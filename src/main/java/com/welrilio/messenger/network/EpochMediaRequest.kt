/*
 * Builds requests for one media entry of an epoch channel and checks the server's metadata reply
 * against them. descriptor and status both call request, which checks the ids, the optional
 * sequence and the channel expiry, then rebuilds the raw photo JSON through photo from checked
 * fields only. The rebuilt JSON becomes the body (with expiresAt in status mode) and the lookup
 * (always without it), and the path is built from the channel and mediaId. metadata later parses
 * the reply, rebuilds its photo the same way and compares it with lookup, the expected expiry,
 * author and sequence before it returns EpochMediaMetadata.
 */
package com.welrilio.messenger.network

import org.json.JSONObject

internal class EpochMediaRequest private constructor(
    val origin: String,
    val channel: String,
    val path: String,
    val body: String,
    private val lookup: String,
    private val retainedExpiry: Long?,
    private val expectedAuthor: String,
    private val expectedSequence: String?,
    private val channelExpiresAt: Long,
) {
    /**
     * Fails unless all nine stored values match, including the private lookup, expiry and
     * expectations.
     */
    internal fun requireSame(expected: EpochMediaRequest) {
        check(origin == expected.origin && channel == expected.channel &&
            path == expected.path && body == expected.body &&
            lookup == expected.lookup && retainedExpiry == expected.retainedExpiry &&
            expectedAuthor == expected.expectedAuthor &&
            expectedSequence == expected.expectedSequence &&
            channelExpiresAt == expected.channelExpiresAt) { "epoch_media_request_changed" }
    }

    internal fun requirePrincipal(owner: String) {
        BrowserDeviceRoster.uuid(owner)
        // When no sequence is expected, only the expected author may act as owner; with an
        // expected sequence any owner passes this check.
        check(expectedSequence != null || expectedAuthor == owner) { "epoch_media_accepted_event_required" }
    }

    /**
     * Equals the 8192-byte limit that json also applies when parsing.
     */
    val responseLimit: Int get() = stable

    internal fun metadata(raw: String): EpochMediaMetadata {
        val value = json(raw)
        // The reply's key set must equal the seven lookup fields plus expiresAt and the six status
        // keys exactly, so a missing or extra key fails.
        check(keys(value) == photoFields + setOf(
            "channelId", "author", "acceptedAt", "state", "available",
            "sequence"
        )) { "epoch_media_response_shape" }
        check(text(value, "channelId") == channel &&
            text(value, "author") == expectedAuthor) { "epoch_media_response_identity" }
        // Only the photo keys are copied, so photo sees exactly photoFields and requires expiresAt
        // (full = true).
        val media = JSONObject()
        photoFields.forEach { name -> media.put(name, value[name]) }
        val photo = photo(media, full = true)
        val expiresAt = number(photo["expiresAt"])
        // A descriptor request has no retained expiry, so any expiry from 1 up to the channel
        // expiry passes; a status request needs the exact same value.
        check(expiresAt in 1L..channelExpiresAt && (
            retainedExpiry == null || expiresAt == retainedExpiry
        )) { "epoch_media_expiry_changed" }
        // The lookup is compared without the expiry, while the returned photo keeps it.
        val photoLookup = JSONObject(photo.toString())
        photoLookup.remove("expiresAt")
        // Both strings come from photo's rebuilt objects, so any changed identity field fails
        // here.
        check(photoLookup.toString() == lookup) { "epoch_media_response_identity" }
        val sequence = nullableSequence(value["sequence"])
        // A null sequence in the reply fails when one is expected.
        check(expectedSequence == null || sequence == expectedSequence) { "epoch_media_response_sequence" }
        val state = text(value, "state")
        check(state in setOf("reserved", "committed", "failed")) { "epoch_media_response_state" }
        // JSON null means not yet accepted; any present time must be positive.
        val acceptedAt = if (value["acceptedAt"] == JSONObject.NULL) {
            null
        } else {
            number(value["acceptedAt"]).also { check(it > 0L) { "epoch_media_response_time" } }
        }
        // acceptedAt is present exactly when the state is committed and must come before expiry,
        // e.g. acceptedAt 100 with expiresAt 100 fails.
        check((state == "committed") == (acceptedAt != null) &&
            (acceptedAt == null || acceptedAt < expiresAt)) { "epoch_media_response_time" }
        // A sequence may appear only on a committed entry.
        check(sequence == null || state == "committed") { "epoch_media_response_state" }
        val available = value["available"]
        // available must be a real Boolean; true also needs committed, a sequence and an
        // acceptedAt.
        check(available is Boolean && (!available || (
            state == "committed" && sequence != null && acceptedAt != null
        ))) { "epoch_media_response_available" }
        // Returns the rebuilt photo string, not the raw reply text.
        return EpochMediaMetadata(
            photo.toString(), channel, expectedAuthor, sequence, expiresAt,
            acceptedAt, state, available
        )
    }

    companion object {
        // Maximum accepted JSON size in bytes, also the response limit.
        private const val stable = 8 * 1024
        private val lookupFields = setOf(
            "version", "event", "mediaId", "semanticMessageId", "index",
            "sha256", "size"
        )
        /**
         * The full photo shape is the lookup shape plus expiresAt.
         */
        private val photoFields = lookupFields + "expiresAt"
        private val eventFields = setOf(
            "protocolVersion", "actorCounter", "eventId", "kind", "epoch",
            "parentLastEvent", "wireHash", "wireSize", "memberBinding"
        )

        private fun keys(value: JSONObject): Set<String> = value.keys().asSequence().toSet()
        private fun json(raw: String): JSONObject {
            // The limit counts UTF-8 bytes rather than characters, so 8192 multibyte characters
            // fail.
            check(raw.toByteArray().size <= stable) { "epoch_media_json_size" }
            return JSONObject(raw)
        }
        private fun text(value: JSONObject, name: String): String =
            BrowserDeviceRoster.string(value, name)
        private fun number(value: Any): Long = BrowserDeviceRoster.integer(value)
        /**
         * A non-null value must be a JSON string of one to six digits with no leading zero and at
         * most 131199, so "0", "007", "131200" and numeric 5 all fail.
         */
        private fun nullableSequence(value: Any): String? {
            if (value == JSONObject.NULL) return null
            check(
                value is String && value.matches(Regex("[1-9][0-9]{0,5}")) &&
                    value.toLong() in 1L..131_199L
            ) { "epoch_media_response_sequence" }
            return value
        }

        /**
         * Checks the exact key shape, then returns a new object holding only the checked values;
         * full decides whether expiresAt is required and copied.
         */
        private fun photo(value: JSONObject, full: Boolean): JSONObject {
            check(keys(value) == if (full) photoFields else lookupFields) { "epoch_media_request_shape" }
            check(number(value["version"]) == 1L) { "epoch_media_version" }
            val event = value.getJSONObject("event")
            // The event must use protocol 2, kind app and a null parent.
            check(keys(event) == eventFields &&
                number(event["protocolVersion"]) == 2L &&
                event["kind"] == "app" &&
                event["parentLastEvent"] == JSONObject.NULL) { "epoch_media_app_identity" }
            val counter = text(event, "actorCounter")
            // The counter is a decimal string no greater than 2^53 − 1 (9007199254740991).
            check(
                counter.matches(Regex("[1-9][0-9]{0,15}")) &&
                    counter.toLong() in 1L..9_007_199_254_740_991L
            ) { "epoch_media_counter" }
            val hash = text(event, "wireHash")
            val binding = text(event, "memberBinding")
            check(BrowserDeviceRoster.isHash(hash) && BrowserDeviceRoster.isHash(binding)) { "epoch_media_digest" }
            val size = number(event["wireSize"])
            // wireSize may run from 1 byte up to 256 KiB (262144).
            check(size in 1L..262_144L) { "epoch_media_wire_size" }
            // The event is rebuilt with literal protocol, kind and parent values, and eventId goes
            // through messageId.
            val appEvent = JSONObject()
                .put("protocolVersion", 2)
                .put("actorCounter", counter)
                .put("eventId", BrowserDeviceRoster.messageId(text(event, "eventId")))
                .put("kind", "app")
                .put("epoch", number(event["epoch"]))
                .put("parentLastEvent", JSONObject.NULL)
                .put("wireHash", hash)
                .put("wireSize", size)
                .put("memberBinding", binding)
            val index = number(value["index"])
            val byteSize = number(value["size"])
            val digest = text(value, "sha256")
            // index runs 0 to 15, and size runs from 17 bytes to 6 MiB (6291456).
            check(
                index in 0L until 16L &&
                    byteSize in 17L..6L * 1024L * 1024L &&
                    BrowserDeviceRoster.isHash(digest)
            ) { "epoch_media_blob_identity" }
            return JSONObject()
                .put("version", 1)
                .put("event", appEvent)
                .put("mediaId", BrowserDeviceRoster.uuid(text(value, "mediaId")))
                .put(
                    "semanticMessageId",
                    BrowserDeviceRoster.messageId(text(value, "semanticMessageId"))
                )
                .put("index", index)
                .put("sha256", digest)
                .put("size", byteSize)
                .also { target ->
                    if (full) {
                        target.put("expiresAt", number(value["expiresAt"]))
                    }
                }
        }

        /**
         * Takes the photo in lookup shape without expiresAt; the path ends in /descriptor and no
         * expiry is kept.
         */
        fun descriptor(
            origin: String,
            channel: String,
            lookup: String,
            author: String,
            sequence: String?,
            channelExpiresAt: Long
        ): EpochMediaRequest =
            request(origin, channel, lookup, author, sequence, channelExpiresAt, false)

        /**
         * Takes the full photo with expiresAt; the path ends in /status and that expiry must match
         * the reply later.
         */
        fun status(
            origin: String,
            channel: String,
            photo: String,
            author: String,
            sequence: String?,
            channelExpiresAt: Long
        ): EpochMediaRequest =
            request(origin, channel, photo, author, sequence, channelExpiresAt, true)

        private fun request(
            origin: String,
            channel: String,
            raw: String,
            author: String,
            sequence: String?,
            channelExpiresAt: Long,
            full: Boolean
        ): EpochMediaRequest {
            // The origin must already be in the exact form that server returns.
            check(BrowserDeviceRoster.server(origin) == origin) { "fresh_origin_changed" }
            BrowserDeviceRoster.uuid(channel)
            BrowserDeviceRoster.uuid(author)
            // The sequence format is checked here and the result discarded; a bad value throws.
            if (sequence != null) nullableSequence(sequence)
            check(number(channelExpiresAt) > 0L) { "epoch_media_channel_expiry" }
            val value = photo(json(raw), full)
            val expiresAt = if (full) {
                val expiry = number(value["expiresAt"])
                // In status mode the photo cannot outlive its channel.
                check(expiry in 1L..channelExpiresAt) { "epoch_media_expiry_changed" }
                expiry
            } else {
                null
            }
            // The body is taken before expiresAt is removed, so a status body keeps it while
            // lookup never has it.
            val authoritative = value.toString()
            value.remove("expiresAt")
            val posture = if (full) "status" else "descriptor"
            // For channel C and mediaId M in status mode, the path is
            // /v3/link/epoch/channels/C/media/M/status.
            return EpochMediaRequest(
                origin,
                channel,
                "/v3/link/epoch/channels/$channel/media/${text(value, "mediaId")}/$posture",
                authoritative,
                value.toString(),
                expiresAt,
                author,
                sequence,
                channelExpiresAt
            )
        }
    }
}
