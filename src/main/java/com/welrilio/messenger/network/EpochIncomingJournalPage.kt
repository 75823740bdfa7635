/*
 * Parses one page of incoming epoch journal events from a raw JSON response and rejects it through
 * check, which throws IllegalStateException with a short code. The page must have an exact key
 * layout, at most limit events, and sequence numbers that continue the caller's cursor. Cursor
 * strings go through sequence(), which caps them at 131199.
 */
package com.welrilio.messenger.network

import org.json.JSONObject

/**
 * The private constructor means only parse can create pages, so every instance has passed its
 * checks.
 */
class EpochIncomingJournalPage private constructor(
    val head: JSONObject,
    val events: List<JSONObject>
) {
    companion object {
        fun parse(raw: String, after: String, limit: Int): EpochIncomingJournalPage {
            check(limit in 1..5) { "epoch_invalid_page_limit" }
            // Size is counted in UTF-8 bytes, so a Cyrillic character counts as two bytes.
            check(raw.toByteArray(Charsets.UTF_8).size <= 2097152) {
                "epoch_response_size"
            }
            // The cursor is validated before the JSON is parsed, so a bad cursor fails first.
            val afterSequence = after.sequence()
            val object_ = JSONObject(raw)
            // Set equality rejects both missing and extra keys.
            check(
                object_.keys().asSequence().toSet() ==
                    setOf("head", "events", "nextAfter")
            ) { "epoch_page_shape" }
            val head = object_.getJSONObject("head")
            check(
                head.keys().asSequence().toSet() ==
                    setOf(
                        "protocolVersion",
                        "channelId",
                        "epoch",
                        "lastEvent",
                        "expiresAt",
                        "memberBinding"
                    )
            ) { "epoch_head_shape" }
            val lastEvent = head["lastEvent"].sequence()
            check(lastEvent >= afterSequence) { "epoch_page_cursor" }
            val eventArray = object_.getJSONArray("events")
            check(eventArray.length() <= limit) { "epoch_page_size" }
            val events = (0 until eventArray.length()).map(eventArray::getJSONObject)
            if (events.isEmpty()) {
                // An empty page means the reader is caught up. nextAfter must be missing or JSON
                // null, and the head must sit exactly at the cursor.
                check(object_.isNull("nextAfter") && lastEvent == afterSequence) {
                    "epoch_page_cursor"
                }
            } else {
                // Event sequences must continue the cursor without gaps and stay within the head.
                for ((offset, event) in events.withIndex()) {
                    // For example, with after "7" the events must be 8, 9, 10 in order, each no
                    // greater than lastEvent.
                    val expected = afterSequence + offset + 1L
                    val sequence = event["sequence"].sequence()
                    check(sequence == expected && sequence <= lastEvent) {
                        "epoch_page_cursor"
                    }
                }
                if (!object_.isNull("nextAfter")) {
                    // nextAfter is optional. When present, it must equal the last event's raw
                    // sequence value.
                    check(object_["nextAfter"] == events.last()["sequence"]) { "epoch_page_cursor" }
                }
            }
            return EpochIncomingJournalPage(head, events)
        }

        private fun Any.sequence(): Long {
            check(this is String && this.matches(Regex(""))) { "epoch_page_cursor" }
            // A string that matches but is not a valid number throws NumberFormatException here,
            // not IllegalStateException.
            val value = toLong()
            check(value <= 131199L) { "epoch_page_cursor" }
            return value
        }
    }
}
