/*
 * Equalizer settings whose constructor throws IllegalArgumentException unless the level list
 * matches the rule above; flat reports whether the curve changes nothing.
 */
package com.welrilio.messenger.media

// Five bands, each level within -24..24.
data class MusicEqCurve(val enabled: Boolean = false, val levels: List<Int> = List(5) { 0 }) {
    init { require(levels.size == 5 && levels.all { it in -24..24 }) }
    // A disabled curve counts as flat whatever its levels hold.
    val flat get() = !enabled || levels.all { it == 0 }
}
