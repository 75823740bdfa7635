package com.welrilio.messenger.media

/**
 * Delegates to advanceQueue with no extra step before or after.
 */
private suspend fun MusicPlaybackService.advanceQueueOnCreate() {
    advanceQueue()
}
