package com.welrilio.messenger.touch

import kotlinx.coroutines.flow.FlowCollector

class ShownPollCollector(private val sessions: TouchSessions) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Polls only while sessions report shown; other emissions are ignored.
        if (sessions.shown) sessions.poll(true)
    }
}
