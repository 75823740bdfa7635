/*
 * Per-seed tally of listens and skips with the last update time.
 */
package com.welrilio.messenger.media

data class MusicTaste(
    val seed: MusicSeed,
    val listened: Int = 0,
    val skipped: Int = 0,
    val lastAt: Long = 0L,
)
