package com.welrilio.messenger.touch

import com.welrilio.messenger.calls.CallUi

import kotlinx.coroutines.flow.FlowCollector

class CallUiCollector(private val sessions: TouchSessions) : FlowCollector<CallUi?> {

    override suspend fun emit(ui: CallUi?) {
        val current = sessions._state.value ?: return
        // A missing or ended call ends the session only if one was attached.
        if (ui == null || !ui.live) {
            if (current.attachedCall != null) sessions.end()
        } else if (ui.chat != current.chat) {
            sessions.end()
        } else if (current.attachedCall == null) {
            sessions._state.value = current.copy(attachedCall = ui.id)
        }
    }
}
