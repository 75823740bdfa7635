/*
 * Declares a suspending metadata sync for one conversation that takes a checkpoint callback and
 * returns a Boolean.
 */
package com.welrilio.messenger.network

interface CheckpointedConversationTransport {
    suspend fun syncConversationMetadata(
        conversationId: String,
        checkpoint: suspend () -> Unit
    ): Boolean
}
