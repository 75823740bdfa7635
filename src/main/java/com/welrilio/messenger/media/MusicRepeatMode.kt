/*
 * Repeat modes that next() steps through in order: OFF, ALL, ONE.
 */
package com.welrilio.messenger.media

enum class MusicRepeatMode {
    OFF,
    ALL,
    ONE;

    /**
     * The modulo wraps ONE (ordinal 2) back to OFF (ordinal 0).
     */
    fun next() = entries[(ordinal + 1) % entries.size]
}
