/*
 * Merges completed call records, sorted by start time, into the message list in a single pass; the
 * result is chronological only if messages are already ordered by createdAtMillis.
 */
@file:JvmName("CallHistoryKt")

package com.welrilio.messenger.calls

import com.welrilio.messenger.data.Message

/** Merges completed calls into the message list in order of their start time. */
fun callTimeline(messages: List<Message>, calls: List<CallRecord>): List<Message> {
    val orderedCalls = calls
        .filter { it.completed }
        .sortedBy { it.started }
        .iterator()
    var pending = if (orderedCalls.hasNext()) orderedCalls.next() else null
    val timeline = mutableListOf<Message>()
    for (message in messages) {
        // Ties go to the call, so a call started at 500 precedes a message created at 500.
        while (pending != null && pending.started <= message.createdAtMillis) {
            timeline += pending.message()
            pending = if (orderedCalls.hasNext()) orderedCalls.next() else null
        }
        timeline += message
    }
    // Calls newer than every message, or all calls when messages is empty, are appended here.
    while (pending != null) {
        timeline += pending.message()
        pending = if (orderedCalls.hasNext()) orderedCalls.next() else null
    }
    return timeline
}
