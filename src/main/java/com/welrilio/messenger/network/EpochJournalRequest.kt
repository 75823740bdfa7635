/*
 * Builds request descriptions for a channel's epoch journal endpoint: reads of the head and of
 * event pages, and POSTs that append an event or settle it. It also checks settlement receipts.
 * Every request comes from a companion factory, which validates the origin and channel through
 * location before building a path under PREFIX. append and settle parse the same retained JSON,
 * which holds matching append and settle records, and receipt checks a server reply against that
 * JSON's settle record. requireSame lets a caller confirm that a request rebuilt later equals an
 * earlier one.
 */
package com.welrilio.messenger.network

import java.util.Base64
import org.json.JSONObject

/**
 * The constructor is private, so every instance passes through a companion factory's checks.
 * responseLimit is the byte cap each factory picks for its request kind.
 */
class EpochJournalRequest private constructor(
    val origin: String,
    val method: String,
    val path: String,
    val body: String?,
    val responseLimit: Int,
) {
    /**
     * All five fields must match. Any difference throws IllegalStateException with
     * "epoch_http_request_changed".
     */
    internal fun requireSame(expected: EpochJournalRequest) {
        check(
            origin == expected.origin && method == expected.method &&
                path == expected.path && body == expected.body &&
                responseLimit == expected.responseLimit,
        ) { "epoch_http_request_changed" }
    }

    companion object {
        const val INCOMING_PAGE_EVENTS = 5
        const val INCOMING_RESPONSE_BYTES = 2_097_152
        /**
         * Accepts "0" or up to six digits with no leading zero, so "131199" passes and "007"
         * fails. The factories also cap the value at MAX_CHRONICLE.
         */
        private val POSITION = Regex("0|[1-9][0-9]{0,5}")
        private const val PREFIX = "/v3/link/epoch/channels/"
        private const val MAX_HEAD_RESPONSE_BYTES = 8_192
        private const val MAX_EVENTS_RESPONSE_BYTES = 370_000
        private const val MAX_PENDING_BODY = 370_000
        private const val MAX_RECEIPT_BYTES = 8_192
        private const val MAX_BASE64 = 349_528
        private const val MAX_ACTOR = 9_007_199_254_740_991L
        private const val MAX_CHRONICLE = 131_199L
        private const val MAX_SAFE = 9_007_199_254_740_992L
        private const val ONE_WEEK = 604_800_000L
        /**
         * Lowercase UUID text with version nibble 5 and a variant nibble of 8, 9, a or b.
         */
        private val EVENT_ID = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-5[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
        )
        private val BINDING = Regex("[0-9a-f]{64}")
        private val WIRE_FIELDS = setOf(
            "protocolVersion", "actorCounter", "eventId", "kind", "epoch",
            "parentLastEvent", "memberBinding",
        )

        fun head(origin: String, channel: String): EpochJournalRequest {
            val base = location(origin, channel)
            return EpochJournalRequest(
                origin = origin,
                method = "GET",
                path = "$base/head",
                body = null,
                responseLimit = MAX_HEAD_RESPONSE_BYTES,
            )
        }

        fun events(origin: String, channel: String, after: String): EpochJournalRequest {
            // This cursor read fetches exactly one event per page.
            check(POSITION.matches(after) && after.toLong() <= MAX_CHRONICLE) { "epoch_invalid_cursor" }
            val base = location(origin, channel)
            return EpochJournalRequest(
                origin = origin,
                method = "GET",
                path = "$base/events?after=$after&limit=1",
                body = null,
                responseLimit = MAX_EVENTS_RESPONSE_BYTES,
            )
        }

        fun incomingEvents(
            origin: String,
            channel: String,
            after: String,
            limit: Int,
        ): EpochJournalRequest {
            // Incoming pages allow 1 to 5 events and a 2 MiB response cap.
            check(limit in 1..INCOMING_PAGE_EVENTS) { "epoch_invalid_page_limit" }
            check(POSITION.matches(after) && after.toLong() <= MAX_CHRONICLE) { "epoch_invalid_cursor" }
            val base = location(origin, channel)
            return EpochJournalRequest(
                origin = origin,
                method = "GET",
                path = "$base/events?after=$after&limit=$limit",
                body = null,
                responseLimit = INCOMING_RESPONSE_BYTES,
            )
        }

        fun append(origin: String, retainedRequests: String): EpochJournalRequest =
            pending(origin, retainedRequests, settle = false)

        fun settle(origin: String, retainedRequests: String): EpochJournalRequest =
            pending(origin, retainedRequests, settle = true)

        fun receipt(retainedRequests: String, raw: String): JSONObject {
            check(raw.toByteArray(Charsets.UTF_8).size <= MAX_RECEIPT_BYTES) {
                "epoch_response_size"
            }
            // The reply's keys must be exactly the settle record's keys, plus channelId, plus the
            // five receipt fields.
            val root = JSONObject(retainedRequests)
            val expected = JSONObject(root.getJSONObject("settle").toString())
                .put("channelId", root.getString("channelId"))
            val receipt = JSONObject(raw)
            check(
                receipt.keys().asSequence().toSet() ==
                    expected.keys().asSequence().toSet() +
                    setOf("status", "sequence", "nextEpoch", "acceptedAt", "expiresAt"),
            ) { "epoch_receipt_shape" }
            // Numbers go through integer, so an Int and a Long with the same value count as equal.
            // Other values must be equal as JSON values.
            expected.keys().forEach { name ->
                val same = when (val value = expected.get(name)) {
                    is Number -> integer(receipt.get(name)) == integer(value)
                    else -> receipt.get(name) == value
                }
                check(same) { "epoch_receipt_identity_changed" }
            }
            when (receipt.get("status")) {
                "accepted" -> {
                    val sequence = receipt.get("sequence")
                    // An accepted sequence is a string from "1" to "131199"; "0" is rejected here,
                    // unlike in cursors.
                    check(
                        sequence is String && Regex("[1-9][0-9]{0,5}").matches(sequence) &&
                            sequence.toLong() <= MAX_CHRONICLE,
                    ) { "epoch_receipt_sequence" }
                    check(integer(receipt.get("nextEpoch")) == integer(expected.get("epoch"))) {
                        "epoch_receipt_epoch"
                    }
                    val acceptedAt = integer(receipt.get("acceptedAt"))
                    val expiresAt = integer(receipt.get("expiresAt"))
                    // For example, acceptedAt 1000 with expiresAt 604801000 passes, but 604801001
                    // exceeds ONE_WEEK and fails.
                    check(
                        acceptedAt > 0 && expiresAt > acceptedAt &&
                            expiresAt - acceptedAt <= ONE_WEEK,
                    ) {
                        "epoch_receipt_expiry"
                    }
                }
                "not_accepted" -> listOf("sequence", "nextEpoch", "acceptedAt", "expiresAt")
                    .forEach { check(receipt.get(it) == JSONObject.NULL) { "epoch_receipt_negative" } }
                else -> error("epoch_receipt_not_final")
            }
            return receipt
        }

        private fun pending(
            origin: String,
            pending: String,
            settle: Boolean,
        ): EpochJournalRequest {
            // The raw text is capped at MAX_PENDING_BODY UTF-8 bytes before it is parsed.
            check(pending.toByteArray(Charsets.UTF_8).size <= MAX_PENDING_BODY) { "epoch_request_size" }
            val root = JSONObject(pending)
            val keys = root.keys().asSequence().toSet()
            check(keys == setOf("channelId", "append", "settle")) { "epoch_request_shape" }
            val channelId = root.getString("channelId")
            val base = location(origin, channelId)
            val append = root.getJSONObject("append")
            val settlement = root.getJSONObject("settle")
            // append carries the base64 wire, while settle carries wireHash and wireSize in its
            // place.
            check(
                append.keys().asSequence().toSet() == WIRE_FIELDS + "wire" &&
                    settlement.keys().asSequence().toSet() ==
                    WIRE_FIELDS + setOf("wireHash", "wireSize"),
            ) { "epoch_request_shape" }
            // Every shared field must be identical in both records, so the settle record describes
            // the same event as the append record.
            WIRE_FIELDS.forEach { field ->
                check(append.get(field) == settlement.get(field)) { "epoch_request_identity_changed" }
            }
            // Only protocol version 2 "app" events with a null parentLastEvent are accepted.
            check(
                integer(append.get("protocolVersion")) == 2L &&
                    append.get("kind") == "app" &&
                    append.get("parentLastEvent") == JSONObject.NULL,
            ) { "epoch_app_required" }
            // The result is discarded; this throws unless epoch is a non-negative integer below
            // 2^53.
            integer(append.get("epoch"))
            // actorCounter is a decimal string from "1" up to 2^53 - 1, for example "42".
            val counter = append.get("actorCounter")
            check(
                counter is String && Regex("[1-9][0-9]{0,15}").matches(counter) &&
                    counter.toLong() <= MAX_ACTOR,
            ) { "epoch_invalid_counter" }
            val eventId = append.get("eventId")
            check(
                eventId is String && EVENT_ID.matches(eventId),
            ) { "epoch_invalid_event" }
            val binding = append.get("memberBinding")
            check(binding is String && BINDING.matches(binding)) {
                "epoch_invalid_binding"
            }
            val wire = append.get("wire")
            // The length is capped before decoding. Base64.getDecoder throws
            // IllegalArgumentException on malformed input.
            check(wire is String && wire.length <= MAX_BASE64) { "epoch_invalid_wire" }
            val bytes = Base64.getDecoder().decode(wire)
            try {
                // Re-encoding must reproduce wire exactly, which rejects non-canonical encodings.
                // The decoded data must be 1 to 262144 bytes and match wireSize and wireHash.
                check(
                    bytes.size in 1..262_144 && Base64.getEncoder().encodeToString(bytes) == wire &&
                        integer(settlement.get("wireSize")) == bytes.size.toLong() &&
                        settlement.get("wireHash") == BrowserDeviceRoster.hash(bytes),
                ) { "epoch_wire_changed" }
            } finally {
                // The decoded bytes are zeroed whether the check passes or throws.
                bytes.fill(0)
            }
            // A settle body is sent only if it also fits the 8192-byte receipt limit.
            val body = if (settle) settlement.toString() else append.toString()
            check(
                body.toByteArray(Charsets.UTF_8).size <=
                    if (settle) MAX_RECEIPT_BYTES else MAX_PENDING_BODY,
            ) { "epoch_request_size" }
            return EpochJournalRequest(
                origin = origin,
                method = "POST",
                path = "$base${if (settle) "/settle" else "/events"}",
                body = body,
                responseLimit = MAX_RECEIPT_BYTES,
            )
        }

        /**
         * The origin must equal the value BrowserDeviceRoster.server returns for it. The result of
         * the uuid call is not used.
         */
        private fun location(origin: String, channelId: String): String {
            check(BrowserDeviceRoster.server(origin) == origin) { "fresh_origin_changed" }
            BrowserDeviceRoster.uuid(channelId)
            return "$PREFIX$channelId"
        }

        /**
         * Accepts only Int or Long in the range 0 to 2^53 - 1. For example, 5 gives 5, while -1,
         * 9007199254740992 and 5.0 all throw.
         */
        private fun integer(value: Any?): Long {
            check(value is Int || value is Long) { "epoch_invalid_integer" }
            val number = (value as Number).toLong()
            check(number in 0 until MAX_SAFE) { "epoch_invalid_integer" }
            return number
        }
    }
}
