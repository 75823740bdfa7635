/*
 * Remembers seen client ids and the highest server sequence so it can stamp newly arriving rows
 * with the current time. updated advances a copy and leaves this instance unchanged. pending only
 * reads a stamp, while consume also removes it. Both return true only while the stamp is within
 * 600 of now.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message

class MessageArrivals {
    private val seen = mutableSetOf<String>()
    private val waiting = mutableMapOf<String, Long>()
    private var sequence = Long.MIN_VALUE
    private var initialized = false

    fun updated(rows: List<Message>, now: Long, historyLoaded: Boolean): MessageArrivals =
        MessageArrivals().also { copy ->
            copy.seen.addAll(seen)
            copy.waiting.putAll(waiting)
            copy.sequence = sequence
            copy.initialized = initialized
            copy.update(rows, now, historyLoaded)
        }

    fun update(rows: List<Message>, now: Long, historyLoaded: Boolean = true) {
        // Only unseen rows after the last already-known row count as new arrivals.
        val priorEnd = rows.indexOfLast { it.clientId in seen && !it.systemEvent }
        rows.forEachIndexed { index, message ->
            if (message.clientId !in seen && !message.systemEvent && !message.deletedForEveryone) {
                if (message.locallyPreparing) {
                    waiting[message.clientId] = now
                } else if (initialized && index > priorEnd) {
                    // A row without a server sequence counts as fresh only if it is the user's own
                    // message.
                    val fresh = message.serverSequence?.let { it > sequence } ?: message.isOwn
                    if (fresh) waiting[message.clientId] = now
                }
            }
        }
        // An empty list that arrives before history loads leaves this uninitialized, so the first
        // real batch is treated as history rather than as new arrivals.
        if (rows.isNotEmpty() || historyLoaded) initialized = true
        sequence = maxOf(sequence, rows.mapNotNull { it.serverSequence }.maxOrNull() ?: Long.MIN_VALUE)
        seen += rows.map { it.clientId }
        // Ids are kept in insertion order, so the oldest ones are evicted first.
        while (seen.size > 4096) seen.remove(seen.first())
        // Stamps older than 600 are dropped, as are stamps for ids that were evicted above.
        waiting.entries.removeAll { now - it.value > 600L || it.key !in seen }
    }

    fun pending(id: String, now: Long): Boolean = waiting[id]?.let { now - it <= 600L } == true

    fun consume(id: String, now: Long): Boolean = waiting.remove(id)?.let { now - it <= 600L } == true
}
