package com.welrilio.messenger.touch

/**
 * Mirrors connection link updates into sessions while session id stays current.
 */
class LinkWatcher(
    private val connection: TouchConnection,
    private val sessions: TouchSessions,
    private val id: String,
) {

    // Collecting a StateFlow never completes normally.
    suspend fun run() {
        connection.link.collect(LinkCollector(sessions, id))
    }
}
