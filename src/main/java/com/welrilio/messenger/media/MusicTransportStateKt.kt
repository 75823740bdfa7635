/*
 * Pure helpers for the music player. One trims a long queue to a window around the selected item,
 * and the other maps playback state to transport controls.
 */
package com.welrilio.messenger.media

internal fun <T> musicQueueWindow(
    items: List<T>,
    selected: T,
    key: (T) -> String,
): MusicQueueWindow<T>? {
    // Prefer the exact instance; fall back to a key match.
    val index = items.indexOfFirst { it === selected }.takeIf { it >= 0 }
        ?: items.indexOfFirst { key(it) == key(selected) }
    if (index < 0) return null
    // Centers a window of up to 2000 items on the selection, shifted to stay inside the list: with
    // 5000 items and index 4500, start becomes 3000 and the selection sits at 1500.
    val start = (index - 1000).coerceAtLeast(0)
        .coerceAtMost((items.size - 2000).coerceAtLeast(0))
    return MusicQueueWindow(items.subList(start, minOf(start + 2000, items.size)).toList(), index - start)
}

internal fun musicTransportState(
    state: VoicePlaybackState,
    fallbackDurationMs: Int,
    waitingForFile: Boolean,
    previous: Boolean,
    next: Boolean,
): MusicTransportState {
    val duration = state.durationMs.takeIf { it > 0 } ?: fallbackDurationMs
    val safeDuration = duration.coerceAtLeast(0)
    val status = when {
        state.error != null -> MusicTransportStatus.ERROR
        state.loading || state.buffering -> MusicTransportStatus.BUFFERING
        state.playing -> MusicTransportStatus.PLAYING
        else -> MusicTransportStatus.PAUSED
    }
    return MusicTransportState(
        status,
        state.position.coerceIn(0, safeDuration),
        safeDuration,
        if (status == MusicTransportStatus.PLAYING) 1f else 0f,
        !waitingForFile && !state.loading && state.error == null && state.durationMs > 0,
        previous,
        next,
    )
}
