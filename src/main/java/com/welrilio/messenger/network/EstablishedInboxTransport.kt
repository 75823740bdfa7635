package com.welrilio.messenger.network

/**
 * Transport that can receive sync pages for established conversations.
 */
public interface EstablishedInboxTransport {
    public suspend fun receiveEstablished(conversationId: String, after: Long): SyncPage?
    /**
     * Defaults to false, so transports without device sync need not override it.
     */
    public suspend fun receiveEstablishedDevices(conversationId: String): Boolean = false
}
