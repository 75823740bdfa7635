package com.welrilio.messenger.touch

class PresencePublisher(private val transport: TouchSignalTransport) {

    /**
     * Errors from the transport propagate to the caller unchanged.
     */
    suspend fun run() {
        transport.presence()
    }
}
