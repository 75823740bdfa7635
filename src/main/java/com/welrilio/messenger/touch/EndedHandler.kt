package com.welrilio.messenger.touch

class EndedHandler(
    private val sessions: TouchSessions,
    private val id: String,
) {

    fun run() {
        // The guard keeps a late end from ending a newer session.
        if (sessions._state.value?.id == id) sessions.end()
    }
}
