/*
 * Snapshot of player transport: status, timing, speed, seekability and skip availability.
 */
package com.welrilio.messenger.media

internal data class MusicTransportState(
    val status: MusicTransportStatus,
    val positionMs: Int,
    val durationMs: Int,
    val speed: Float,
    val seekable: Boolean,
    val previous: Boolean,
    val next: Boolean,
)
