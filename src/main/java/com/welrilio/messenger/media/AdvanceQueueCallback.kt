package com.welrilio.messenger.media

private fun advanceQueueCallback(
    service: MusicPlaybackService
): () -> Unit {
    // Bound reference: the returned lambda always advances this same service instance.
    return service::advanceQueue
}
