/*
 * Accumulates playing time for the current id from repeated observe() calls. The id is credited at
 * most once until a different id arrives: as a listen from observe(), or as a skip from skip()
 * after 1 to under 20 s.
 */
package com.welrilio.messenger.media

internal class MusicTasteClock {
    private var key: String? = null
    private var listened = 0L
    private var credited = false
    private var wasPlaying = false
    private var lastAt = 0L

    fun reset() {
        key = null
        listened = 0L
        credited = false
        wasPlaying = false
        lastAt = 0L
    }

    fun observe(id: String, durationMs: Int, playing: Boolean, now: Long): Boolean {
        if (key != id) {
            key = id
            listened = 0L
            credited = false
            wasPlaying = false
            lastAt = now
        }
        // Only gaps between two consecutive playing observations count, each capped at 1.5 s.
        if (playing && wasPlaying) listened += (now - lastAt).coerceIn(0L, 1_500L)
        lastAt = now
        wasPlaying = playing
        // Half the duration, kept within 5–45 s: a 60 s track needs 30 s, a 3 min track 45 s.
        val needed = (durationMs.toLong() / 2L).coerceIn(5_000L, 45_000L)
        if (!credited && listened >= needed) {
            credited = true
            return true
        }
        return false
    }

    fun skip(id: String): Boolean {
        if (key != id || credited || listened !in 1_000L..<20_000L) return false
        credited = true
        return true
    }
}
