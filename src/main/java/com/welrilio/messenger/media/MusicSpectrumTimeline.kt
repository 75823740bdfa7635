/*
 * Queues band snapshots by playback time and returns the one in effect at a queried position. at()
 * consumes pending entries up to that position, keeping the last as current, so queries are
 * expected to move forward. An entry more than 250 ms old, or ahead of the position, yields
 * silence.
 */
package com.welrilio.messenger.media

import kotlin.collections.ArrayDeque

internal class MusicSpectrumTimeline(private val capacity: Int = 256) {
    private val pending = ArrayDeque<Entry>()
    private var current: Entry? = null
    private val silence = FloatArray(24)

    fun add(positionUs: Long, bands: FloatArray) {
        pending.addLast(Entry(positionUs, bands))
        // Once more than capacity entries are queued, the oldest are dropped; the default is 256.
        while (pending.size > capacity) pending.removeFirst()
    }

    fun at(positionUs: Long): FloatArray {
        while (pending.firstOrNull()?.positionUs?.let { it <= positionUs } == true) {
            current = pending.removeFirst()
        }
        val active = current ?: return silence
        val age = positionUs - active.positionUs
        // Bands older than 250 ms fall back to silence.
        return if (age in 0L..250_000L) active.bands else silence
    }

    fun clear() {
        pending.clear()
        current = null
    }

    private data class Entry(
        val positionUs: Long,
        val bands: FloatArray,
    )
}
