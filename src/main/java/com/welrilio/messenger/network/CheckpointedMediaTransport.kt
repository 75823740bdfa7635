package com.welrilio.messenger.network

/**
 * Each call to the suspend checkpoint may suspend the receive at that point.
 */
interface CheckpointedMediaTransport {
    /** Receives media for [conversationId], calling [checkpoint] along the way. */
    suspend fun receiveMediaWithCheckpoints(
        conversationId: String,
        checkpoint: suspend () -> Unit,
    ): Boolean
}
