package com.welrilio.messenger.touch

import kotlinx.coroutines.flow.FlowCollector

class LinkCollector(
    private val sessions: TouchSessions,
    private val id: String,
) : FlowCollector<TouchLink> {

    override suspend fun emit(link: TouchLink) {
        // Updates for a session that is no longer current are dropped.
        if (sessions._state.value?.id == id) {
            sessions._link.value = link
            // Only a ready link changes the stage.
            if (link.ready) {
                sessions._state.value = sessions._state.value?.copy(
                    stage = "Вы вместе",
                    attachedAt = Long.MAX_VALUE,
                )
            }
        }
    }
}
